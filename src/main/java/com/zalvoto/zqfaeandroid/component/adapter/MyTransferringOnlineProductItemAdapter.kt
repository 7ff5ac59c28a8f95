/*
 * A RecyclerView adapter that renders a JsonArray of items being transferred as cards, one card
 * per array element. Each element is an object with a "product" object and a "transfer" object.
 * The product's "attrName" object supplies the label texts, and the transfer object supplies the
 * values, amounts and dates shown beside them. onCreateViewHolder inflates the card layout, and
 * the holder looks up its views once, recording the card's original top margin. onBindViewHolder
 * fills those views for a position and sends cancel taps back to the owning fragment.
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
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.ui.fragment.transfer.MyTransferringOnlineProductFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * data is read again on every count and bind call, so the card count always follows the array's
 * current size; an empty array shows no cards.
 */
class MyTransferringOnlineProductItemAdapter(val context: Context, val fragment: MyTransferringOnlineProductFragment, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.my_transferring_online_product_item, parent, false)
        return MyTransferringOnlineProductItemViewHolder(view)
    }

    override fun getItemCount(): Int = this.data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is MyTransferringOnlineProductItemViewHolder) {
            val item = this.data[position].jsonObjectValue()
            val product = item.jsonObjectValue("product")
            val transfer = item.jsonObjectValue("transfer")
            // The label texts come from this object while the matching values come from transfer,
            // so a label and its value can come from different keys, e.g. the label under
            // "contractNumber" sits beside transfer's "contractCode".
            val appearance = product.jsonObjectValue("attrName")
            val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
            // Only the first card gets a 6dp top gap; every other position restores the margin
            // saved in the holder, because a recycled holder that last showed position 0 would
            // otherwise keep the 6dp gap.
            params.topMargin = if (position == 0) ScreenUtil.dp2px(context, 6f).toInt() else holder.defaultTopMargin
            holder.cvItem.layoutParams = params
            holder.tvContractCodeInfo.text = appearance.stringValue("contractNumber")
            holder.tvTransferPriceInfo.text = appearance.stringValue("transferPrice")
            holder.tvTransferChargeInfo.text = appearance.stringValue("transferCharge")
            holder.tvDelegateChargeInfo.text = appearance.stringValue("delegateCharge")
            holder.tvProductName.text = product.stringValue("productShortName")

            holder.tvContractCode.text = transfer.stringValue("contractCode")
            // Each amount string is passed through NumberUtil.format and then placed into the
            // moneyFormatStr template.
            holder.tvTransferPrice.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("transferPrice")))
            holder.tvTransferCharge.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("transferCharge")))
            holder.tvDelegateCharge.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("delegateCharge")))
            // The delegate charge row and its dash line show only when delegateType is exactly
            // "sellDelegate". Both branches set visibility, so a recycled card never keeps the
            // previous item's state.
            if(transfer.stringValue("delegateType").compareTo("sellDelegate") == 0) {
                holder.llDelegateCharge.visibility = View.VISIBLE
                holder.dlDelegateCharge.visibility = View.VISIBLE
            }else {
                holder.llDelegateCharge.visibility = View.GONE
                holder.dlDelegateCharge.visibility = View.GONE
            }
            // autoCancelDate is parsed into a date object and printed back as yyyy-MM-dd inside
            // the auto-cancel tip template.
            holder.tvCancelTransferTip.text = String.format(context.getString(R.string.productWillCancelTransferAutomaticallyAt), transfer.stringValue("autoCancelDate").toDateObj().toDateStr("yyyy-MM-dd"))
            // The listener is replaced on each bind and captures this item's transfer object. The
            // tap passes its delegationCode and whether it is a sell delegation, using the same
            // test as above.
            holder.llCancelTransfer.setOnClickListener {
                fragment.onCancelTransferProductClickHandler(transfer.stringValue("delegationCode"), transfer.stringValue("delegateType").compareTo("sellDelegate") == 0)
            }
        }
    }

    inner class MyTransferringOnlineProductItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * This margin is read once from the freshly inflated layout, before any bind changes it,
         * so it holds the layout's own margin for restoring on later binds.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val vDot: View = itemView.findViewById(R.id.vDot)
        val tvContractCodeInfo: TextView = itemView.findViewById(R.id.tvContractCodeInfo)
        val tvContractCode: TextView = itemView.findViewById(R.id.tvContractCode)
        val tvTransferPriceInfo: TextView = itemView.findViewById(R.id.tvTransferPriceInfo)
        val tvTransferPrice: TextView = itemView.findViewById(R.id.tvTransferPrice)
        val tvTransferChargeInfo: TextView = itemView.findViewById(R.id.tvTransferChargeInfo)
        val tvTransferCharge: TextView = itemView.findViewById(R.id.tvTransferCharge)
        val llDelegateCharge: LinearLayout = itemView.findViewById(R.id.llDelegateCharge)
        val tvDelegateChargeInfo: TextView = itemView.findViewById(R.id.tvDelegateChargeInfo)
        val tvDelegateCharge: TextView = itemView.findViewById(R.id.tvDelegateCharge)
        val dlDelegateCharge: DashLine = itemView.findViewById(R.id.dlDelegateCharge)
        val llCancelTransfer: LinearLayout = itemView.findViewById(R.id.llCancelTransfer)
        val tvCancelTransferTip: TextView = itemView.findViewById(R.id.tvCancelTransferTip)
    }
}
