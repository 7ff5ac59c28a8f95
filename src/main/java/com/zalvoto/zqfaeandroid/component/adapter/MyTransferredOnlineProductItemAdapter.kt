/*
 * Shows a JSON array of transferred online product records as RecyclerView cards. Each element is
 * read as an object with a "transfer" object holding the values and a "product" object whose
 * "attrName" object supplies the label texts. Prices and income pass through NumberUtil.format and
 * the moneyFormatStr resource, and the deal date is reformatted. The first card gets a 6dp top
 * margin while the others keep the layout's own margin, and tapping "see detail" passes the
 * contract code back to the owning fragment.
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
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.fragment.transfer.MyTransferredOnlineProductFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * Both getItemCount and onBindViewHolder read data when they run, so whatever array is held at
 * that moment decides the rows shown.
 */
class MyTransferredOnlineProductItemAdapter(
        val context: Context,
        val fragment: MyTransferredOnlineProductFragment,
        var data: JsonArray)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder = MyTransferredOnlineProductItemViewHolder(
                LayoutInflater.from(context).inflate(R.layout.my_transferred_online_product_item,
                        parent,
                        false))

        return viewHolder
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates this holder type, so this check passes for every holder
        // the adapter makes.
        if (holder is MyTransferredOnlineProductItemViewHolder) {
            holder.let {
                val item = data[position].jsonObjectValue()
                val transfer = item.jsonObjectValue("transfer")
                // Labels come from product.attrName, while the values beside them come from
                // transfer, so one card mixes text from both objects.
                val attrInfo = item.jsonObjectValue("product").jsonObjectValue("attrName")

                // The first card gets an extra top margin
                if (position == 0) {
                    val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                    params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                    holder.cvItem.layoutParams = params
                } else {
                    // The reset is needed because holders are recycled: a holder that first showed
                    // position 0 would otherwise keep the 6dp margin when reused for a later row.
                    val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                    params.topMargin = holder.defaultTopMargin
                    holder.cvItem.layoutParams = params
                }

                holder.tvContractCodeInfo.text = attrInfo.stringValue("contractNumber")
                holder.tvTransferPriceInfo.text = attrInfo.stringValue("transferPrice")
                holder.tvTradeIncomeInfo.text = attrInfo.stringValue("tradeIncome")
                holder.tvDealDateInfo.text = attrInfo.stringValue("dealDate")

                holder.tvProductName.text = item.jsonObjectValue("product").stringValue("productShortName")
                holder.tvContractCode.text = transfer.stringValue("contractCode")
                // Transfer price and holdIncome are formatted by NumberUtil first and then placed
                // into the shared money format string.
                holder.tvTransferPrice.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("transferPrice")))
                holder.tvTradeIncome.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("holdIncome")))
                // The raw dealDate string is parsed into a date object and printed again in
                // yyyy-MM-dd form.
                holder.tvDealDate.text = "${transfer.stringValue("dealDate").toDateObj().toDateStr("yyyy-MM-dd")}"


                // A new listener is set on every bind, so it holds this row's contract code and
                // not one left over from an earlier binding of a recycled holder.
                holder.tvSeeDetail.setOnClickListener {
                    fragment.onSeeDetailClickHandler(transfer.stringValue("contractCode"))
                }
            }
        }
    }


    inner class MyTransferredOnlineProductItemViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val cvItem = itemView.findViewById(R.id.cvItem) as CardView
        /**
         * The margin is read once when the holder is created, before any bind changes it, so it
         * keeps the inflated layout's value for restoring on rows after the first.
         */
        val defaultTopMargin = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName = itemView.findViewById(R.id.tvProductName) as TextView
        val vDot = itemView.findViewById(R.id.vDot) as View

        val tvContractCodeInfo = itemView.findViewById(R.id.tvContractCodeInfo) as TextView
        val tvContractCode = itemView.findViewById(R.id.tvContractCode) as TextView

        val tvTransferPriceInfo = itemView.findViewById(R.id.tvTransferPriceInfo) as TextView
        val tvTransferPrice = itemView.findViewById(R.id.tvTransferPrice) as TextView

        val tvTradeIncomeInfo = itemView.findViewById(R.id.tvTradeIncomeInfo) as TextView
        val tvTradeIncome = itemView.findViewById(R.id.tvTradeIncome) as TextView


        val tvDealDateInfo = itemView.findViewById(R.id.tvDealDateInfo) as TextView
        val tvDealDate = itemView.findViewById(R.id.tvDealDate) as TextView


        val tvSeeDetail = itemView.findViewById(R.id.tvSeeDetail) as TextView
    }
}
