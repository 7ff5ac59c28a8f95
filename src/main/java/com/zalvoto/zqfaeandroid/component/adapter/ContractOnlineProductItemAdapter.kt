/*
 * Fills a RecyclerView with one card per contract from a Gson JsonArray, where each entry is a
 * JSON object. onCreateViewHolder inflates the item layout, and the view holder looks up its child
 * views once. onBindViewHolder reads the entry at the bound position. It writes caption texts from
 * the entry's nested "attrName" object and value texts from its top-level fields. The card's top
 * margin is set by position, and the see-detail link passes the entry's product and contract codes
 * to the owning ContractOnlineProductActivity. The data property can be reassigned, but this class
 * never calls a notify method itself.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractOnlineProductActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr

class ContractOnlineProductItemAdapter (val context: Context, val activity: ContractOnlineProductActivity, var data: JsonArray): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.contract_online_product_item, parent, false)
        return ContractOnlineProductItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count reads data directly, so a caller that replaces data must also notify the
        // adapter for the list to match.
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder created here is this type, so the check only guards the smart cast.
        if (holder is ContractOnlineProductItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()
            // Holders are recycled, so both branches must set the margin. Without the else branch,
            // a holder first bound at position 0 would keep its 6dp margin when reused further
            // down. For example, position 0 gets 6dp converted to pixels, and position 3 gets back
            // the margin read from the layout.
            if (position == 0) {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = params
            } else {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = params
            }
            // Caption texts come from the data rather than being fixed in the layout.
            val attr = dataObj.jsonObjectValue("attrName")
            holder.tvContractCodeInfo.text = attr.stringValue("contractNumber")
            holder.tvContractAmountInfo.text = attr.stringValue("contractAmount")
            holder.tvHoldAmountInfo.text = attr.stringValue("holdAmount")
            holder.tvContractDateInfo.text = attr.stringValue("contractDate")

            holder.tvProductName.text = dataObj.stringValue("productShortName")
            holder.tvContractCode.text = dataObj.stringValue("contractCode")
            // The contract amount view shows tradeAmount and the hold amount view shows tradeNum.
            // Each value goes through NumberUtil.format and is then placed into the moneyFormatStr
            // template.
            holder.tvContractAmount.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(dataObj.stringValue("tradeAmount")))
            holder.tvHoldAmount.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(dataObj.stringValue("tradeNum")))
            // contractDate is parsed into a date object and then rewritten as yyyy-MM-dd for
            // display.
            holder.tvContractDate.text = dataObj.stringValue("contractDate").toDateObj().toDateStr("yyyy-MM-dd")
            // isTransfer picks which of two circle drawables the dot uses. Setting it in both
            // cases also clears the previous row's choice on a recycled holder.
            holder.vDot.setBackgroundResource(if(dataObj.booleanValue("isTransfer")) R.drawable.bg_contract_online_product_mine_circle_indicator else R.drawable.bg_text_color_lighter_mine_circle_indicator)
            // A new listener replaces the old one on every bind, with dataObj captured at bind
            // time. A recycled holder's click therefore reports the entry it currently shows.
            holder.tvSeeDetail.setOnClickListener {
                activity.onSeeDetailClickHandler(dataObj.stringValue("productName"), dataObj.stringValue("productShortName"), dataObj.stringValue("productCode"), dataObj.stringValue("contractCode"))
            }
        }
    }

    inner class ContractOnlineProductItemViewHolder: RecyclerView.ViewHolder {
        val cvItem: CardView
        val defaultTopMargin: Int
        val tvProductName: TextView
        val vDot: View
        val tvContractCodeInfo: TextView
        val tvContractCode: TextView
        val tvContractAmountInfo: TextView
        val tvContractAmount: TextView
        val tvHoldAmountInfo: TextView
        val tvHoldAmount: TextView
        val tvContractDateInfo: TextView
        val tvContractDate: TextView
        val tvSeeDetail: TextView

        constructor(itemView: View) : super(itemView) {
            cvItem = itemView.findViewById(R.id.cvItem)
            // This is read in the constructor, while the layout params still hold the inflated
            // layout's value and before onBindViewHolder changes them. It is the margin restored
            // for every row except the first. The cast requires cvItem's parent in the item layout
            // to be a LinearLayout.
            defaultTopMargin = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
            tvProductName = itemView.findViewById(R.id.tvProductName)
            vDot = itemView.findViewById(R.id.vDot)
            tvContractCodeInfo = itemView.findViewById(R.id.tvContractCodeInfo)
            tvContractCode = itemView.findViewById(R.id.tvContractCode)
            tvContractAmountInfo = itemView.findViewById(R.id.tvContractAmountInfo)
            tvContractAmount = itemView.findViewById(R.id.tvContractAmount)
            tvHoldAmountInfo = itemView.findViewById(R.id.tvHoldAmountInfo)
            tvHoldAmount = itemView.findViewById(R.id.tvHoldAmount)
            tvContractDateInfo = itemView.findViewById(R.id.tvContractDateInfo)
            tvContractDate = itemView.findViewById(R.id.tvContractDate)
            tvSeeDetail = itemView.findViewById(R.id.tvSeeDetail)
        }
    }
}
