/*
 * Binds a JsonArray of offline contracts to cards in a RecyclerView, with one card for each
 * element. When a card is inflated, its holder caches the views and the card's original top
 * margin. onBindViewHolder fills four label texts from the element's nested attrName object and
 * the matching values from its top-level fields. It also formats the two amounts and the contract
 * date, and hands see-detail taps to the owning fragment. Because data is read at bind time,
 * assigning a new array needs an adapter notify call before the cards change.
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
import com.zalvoto.zqfaeandroid.ui.fragment.honor.ContractOfflineProductFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * The fragment receives every see-detail tap; the context is used to inflate cards and to read the
 * money format string.
 */
class ContractOfflineProductItemAdapter(val context: Context, val fragment: ContractOfflineProductFragment, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContractOfflineProductItemViewHolder(LayoutInflater.from(context).inflate(R.layout.contract_offline_product_item, parent, false))
    }

    override fun getItemCount(): Int {
        // An empty array yields no cards and no binds.
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContractOfflineProductItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()

            //动态调整第一项的上边距
            if (position == 0) {
                // Recycled holders may carry the 6dp margin from an earlier row 0, so every other
                // row restores the margin saved at holder creation. The params are assigned back
                // so the card is laid out again.
                val def = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                def.topMargin = ScreenUtil.dp2px(context,6f).toInt()
                holder.cvItem.layoutParams = def
            } else {
                val def = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                def.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = def
            }

            // Its contractNumber, contractAmount, holdAmount and contractDate entries fill the
            // four Info label views, each set beside the matching value view.
            val attrObj = dataObj.jsonObjectValue("attrName")

            holder.tvContractCodeInfo.text = attrObj.stringValue("contractNumber")
            holder.tvContractAmountInfo.text = attrObj.stringValue("contractAmount")
            holder.tvHoldAmountInfo.text = attrObj.stringValue("holdAmount")
            holder.tvContractDateInfo.text = attrObj.stringValue("contractDate")

            holder.tvProductName.text = dataObj.stringValue("productShortName")
            holder.tvContractCode.text = dataObj.stringValue("contractCode")
            // Both amounts take the same path: NumberUtil.format, then the moneyFormatStr pattern.
            // The hold amount reads the tradeNum field, not a field named for holding.
            holder.tvContractAmount.text = String.format(context.getString(R.string.moneyFormatStr),NumberUtil.format(dataObj.stringValue("tradeAmount")))
            holder.tvHoldAmount.text = String.format(context.getString(R.string.moneyFormatStr),NumberUtil.format(dataObj.stringValue("tradeNum")))
            // The raw contractDate string is parsed into a date object and then rendered with the
            // pattern yyyy-MM-dd: a four-digit year, two-digit month and two-digit day joined by
            // hyphens.
            holder.tvContractDate.text = dataObj.stringValue("contractDate").toDateObj().toDateStr("yyyy-MM-dd")

            @Suppress("NAME_SHADOWING")
            holder.tvSeeDetail.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // The four strings go to the fragment exactly as read, with no emptiness check
                    // or double-tap guard at this point. Since the listener is replaced on every
                    // bind, it always sends the codes of the row currently shown.
                    fragment.onSeeDetailClickHandler(
                            dataObj.stringValue("productName")
                            ,dataObj.stringValue("productShortName")
                            ,dataObj.stringValue("productCode")
                            ,dataObj.stringValue("contractCode")
                    )
                }
            })

        }
    }

    inner class ContractOfflineProductItemViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val cvItem: CardView = item.findViewById(R.id.cvItem)
        /**
         * Captured right after inflation, before onBindViewHolder changes it, so it keeps the
         * layout file's margin; the cast assumes the card sits inside a LinearLayout.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = item.findViewById(R.id.tvProductName)
        val vDot:View = item.findViewById(R.id.vDot)
        val tvContractCodeInfo: TextView = item.findViewById(R.id.tvContractCodeInfo)
        val tvContractCode: TextView = item.findViewById(R.id.tvContractCode)
        val tvContractAmountInfo: TextView = item.findViewById(R.id.tvContractAmountInfo)
        val tvContractAmount: TextView = item.findViewById(R.id.tvContractAmount)
        val tvHoldAmountInfo: TextView = item.findViewById(R.id.tvHoldAmountInfo)
        val tvHoldAmount: TextView = item.findViewById(R.id.tvHoldAmount)
        val tvContractDateInfo: TextView = item.findViewById(R.id.tvContractDateInfo)
        val tvContractDate: TextView = item.findViewById(R.id.tvContractDate)
        val tvSeeDetail: TextView = item.findViewById(R.id.tvSeeDetail)
    }
}
