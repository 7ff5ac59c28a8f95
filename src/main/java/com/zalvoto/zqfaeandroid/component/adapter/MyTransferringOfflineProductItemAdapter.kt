/*
 * Binds a JSON array of offline transfer entries to card rows in a RecyclerView, one card per
 * array element. Each element holds a "product" object and a "transfer" object. The inner holder
 * looks up every child view once and keeps the card's original top margin. onBindViewHolder then
 * fills labels from the product's "attrName" object, shows either the price row or the rate row,
 * shows the delegate-charge row only for sell delegations, formats the amounts and maps
 * "delegateStatus" to a status string. Because data is a var, getItemCount reads the current array
 * each time it is called.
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
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * The adapter itself holds no selection or position state. Everything it shows comes from data and
 * from the string resources in context.
 */
class MyTransferringOfflineProductItemAdapter(val context: Context, var data: JsonArray) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holders are recycled between positions, so every field kept here must be reset by each bind
     * that changes it.
     */
    inner class MyTransferringOfflineProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cvItem = itemView.findViewById<CardView>(R.id.cvItem)
        /**
         * This value is read from the inflated layout when the holder is built, before any bind
         * changes it. It is the value that non-first rows get back after a holder that showed row
         * 0 is reused.
         */
        val defaultTopMargin = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin

        // 批次产品信息
        val tvProductName = itemView.findViewById<TextView>(R.id.tvProductName)
        val vDot = itemView.findViewById<View>(R.id.vDot)

        // 委托信息
        val tvContractCodeInfo = itemView.findViewById<TextView>(R.id.tvContractCodeInfo)
        val tvContractCode = itemView.findViewById<TextView>(R.id.tvContractCode)
        val llTransferPrice = itemView.findViewById<LinearLayout>(R.id.llTransferPrice)
        val dlTransferPrice = itemView.findViewById<DashLine>(R.id.dlTransferPrice)
        val tvTransferPriceInfo = itemView.findViewById<TextView>(R.id.tvTransferPriceInfo)
        val tvTransferPrice = itemView.findViewById<TextView>(R.id.tvTransferPrice)
        val llTransferRate = itemView.findViewById<LinearLayout>(R.id.llTransferRate)
        val dlTransferRate = itemView.findViewById<DashLine>(R.id.dlTransferRate)
        val tvTransferRate = itemView.findViewById<TextView>(R.id.tvTransferRate)
        val tvTransferChargeInfo = itemView.findViewById<TextView>(R.id.tvTransferChargeInfo)
        val tvTransferCharge = itemView.findViewById<TextView>(R.id.tvTransferCharge)
        val llDelegateCharge = itemView.findViewById<LinearLayout>(R.id.llDelegateCharge)
        val dlDelegateCharge = itemView.findViewById<DashLine>(R.id.dlDelegateCharge)
        val tvDelegateChargeInfo = itemView.findViewById<TextView>(R.id.tvDelegateChargeInfo)
        val tvDelegateCharge = itemView.findViewById<TextView>(R.id.tvDelegateCharge)

        // 委托状态
        val tvTransferStatus = itemView.findViewById<TextView>(R.id.tvTransferStatus)
    }

    /**
     * Inflates with attachToRoot false, so the parent's LinearLayout-compatible params are kept
     * but the RecyclerView does the attaching. viewType is ignored because only one row layout
     * exists.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyTransferringOfflineProductItemViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.my_transferring_offline_product_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    /**
     * The is-check skips any holder of another type. Every text and visibility written below is
     * set on each call so that recycled views do not show an earlier row's state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyTransferringOfflineProductItemViewHolder) {
            val jsonObject = data[position].jsonObjectValue()
            val productObject = jsonObject.jsonObjectValue("product")
            val transferObject = jsonObject.jsonObjectValue("transfer")

            var lpItem = holder.cvItem.layoutParams as LinearLayout.LayoutParams
            // Only the first row gets a 6dp top gap, converted by ScreenUtil. Every later row goes
            // back to the layout's own margin, so the gap above the list is not added again
            // between cards.
            lpItem.topMargin = if (position == 0) ScreenUtil.dp2px(context, 6f).toInt() else holder.defaultTopMargin
            holder.cvItem.layoutParams = lpItem

            // The left-hand captions come from data under product.attrName rather than from string
            // resources, so each product can supply its own wording.
            val attrObject = productObject.jsonObjectValue("attrName")
            holder.tvContractCodeInfo.text = attrObject.stringValue("contractNumber")
            holder.tvTransferPriceInfo.text = attrObject.stringValue("transferPrice")
            holder.tvTransferChargeInfo.text = attrObject.stringValue("transferCharge")
            holder.tvDelegateChargeInfo.text = attrObject.stringValue("delegateCharge")

            // 委托信息
            if (transferObject.stringValue("priceType").compareTo("assignRate", true) == 0) {
                // A priceType equal to "assignRate", in any letter case, shows the rate row and
                // hides the price row. Any other value, including an unexpected one, shows the
                // price row instead. Each row's dash line follows its row.
                holder.llTransferPrice.visibility = View.GONE
                holder.dlTransferPrice.visibility = View.GONE
                holder.llTransferRate.visibility = View.VISIBLE
                holder.dlTransferRate.visibility = View.VISIBLE
            } else {
                holder.llTransferPrice.visibility = View.VISIBLE
                holder.dlTransferPrice.visibility = View.VISIBLE
                holder.llTransferRate.visibility = View.GONE
                holder.dlTransferRate.visibility = View.GONE
            }

            // A delegateType of "sellDelegate", in any letter case, is the only value that shows
            // the delegate-charge row and its dash line.
            if (transferObject.stringValue("delegateType")
                    .compareTo("sellDelegate", true) == 0
            ) {
                holder.llDelegateCharge.visibility = View.VISIBLE
                holder.dlDelegateCharge.visibility = View.VISIBLE
            } else {
                holder.llDelegateCharge.visibility = View.GONE
                holder.dlDelegateCharge.visibility = View.GONE
            }

            holder.tvProductName.text = productObject.stringValue("productShortName")
            holder.tvContractCode.text = transferObject.stringValue("contractCode")
            // All four amounts are formatted, even for rows that are hidden, so switching
            // visibility never shows stale text.
            holder.tvTransferPrice.text = String.format(
                context.getString(R.string.moneyFormatStr),
                NumberUtil.format(transferObject.stringValue("transferPrice"))
            )
            // The rate goes through NumberUtil.formatRate and rateFormatStr, not the money format
            // used by the other three amounts.
            holder.tvTransferRate.text = String.format(
                context.getString(R.string.rateFormatStr),
                NumberUtil.formatRate(transferObject.stringValue("transferRate"))
            )
            holder.tvTransferCharge.text = String.format(
                context.getString(R.string.moneyFormatStr),
                NumberUtil.format(transferObject.stringValue("transferCharge"))
            )
            holder.tvDelegateCharge.text = String.format(
                context.getString(R.string.moneyFormatStr),
                NumberUtil.format(transferObject.stringValue("delegateCharge"))
            )


            // Matching ignores letter case, so "SUCCESS" and "success" both map to the transferred
            // string.
            val delegateStatus = transferObject.stringValue("delegateStatus")
            // Only the six listed status values set any text here. For any other value,
            // tvTransferStatus keeps whatever text it already had.
            if (delegateStatus.compareTo("delegating", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferring)
            } else if (delegateStatus.compareTo("success", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferred)
            } else if (delegateStatus.compareTo("failed", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferFailed)
            } else if (delegateStatus.compareTo("closed", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferClosed)
            } else if (delegateStatus.compareTo("approving", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferApproving)
            } else if (delegateStatus.compareTo("appointed", true) == 0) {
                holder.tvTransferStatus.text = context.getString(R.string.offlineTransferAppointed)
            }
        }
    }
}
