/*
 * Shows each held product from a JSON array as a card. The card shows server-supplied labels,
 * formatted amounts, the days left and a dot whose style depends on the transfer flag. Each bind
 * sets the card's top margin from its position. It then fills the text views from the row object
 * and its nested "attrName" object. Finally it wires "see detail" to the activity with the
 * product's names and code.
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
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * Every element of data is read as a JSON object. The activity receives the detail tap callback.
 */
class HoldOnlineProductItemAdapter(val context: Context, val activity: HoldOnlineProductActivity,
                                   var data: JsonArray): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HoldOnlineProductItemViewHolder(LayoutInflater.from(context).inflate(R.layout.hold_online_product_item, parent, false))
    }

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HoldOnlineProductItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()
            // The cast assumes the card's parent in hold_online_product_item is a LinearLayout.
            // Any other parent type would throw here.
            val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
            // Margins must be set in both directions because holders are recycled. A holder first
            // bound at position 0 gets 6dp, and when it is later reused at position 3 it returns
            // to the layout's own margin.
            params.topMargin = if (position == 0) ScreenUtil.dp2px(context, 6f).toInt() else holder.defaultTopMargin
            holder.cvItem.layoutParams = params
            // The label texts come from the row's nested "attrName" object, so the server controls
            // each caption next to its value.
            val attrNameObject = dataObj.jsonObjectValue("attrName")
            holder.tvContractAmountInfo.text = attrNameObject.stringValue("contractAmount")
            holder.tvHoldAmountInfo.text = attrNameObject.stringValue("holdAmount")
            holder.tvLeftDaysInfo.text = attrNameObject.stringValue("leftPeriod")
            holder.tvExpectIncomeInfo.text = attrNameObject.stringValue("expectIncome")
            holder.tvProductName.text = dataObj.stringValue("productShortName")
            holder.tvContractAmount.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(dataObj.stringValue("totalContractTradeAmount")))
            // The hold figure is read from "totalContractTradeNum" but shown with the money
            // format, like the other amounts.
            holder.tvHoldAmount.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(dataObj.stringValue("totalContractTradeNum")))
            // "leftDay" is read as an int and placed into the day format string.
            holder.tvLeftDays.text = String.format(context.getString(R.string.dayFormatStr), dataObj.intValue("leftDay"))
            holder.tvExpectIncome.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(dataObj.stringValue("expectIncome")))
            // The "isTransfer" flag selects the primary-light dot. A false or absent flag selects
            // the lighter text-colour dot.
            holder.vDot.setBackgroundResource(if(dataObj.booleanValue("isTransfer")) R.drawable.bg_primary_light_mine_circle_indicator else R.drawable.bg_text_color_lighter_mine_circle_indicator)
            // The listener is rebound on every bind so that a reused holder sends the identifiers
            // of its current row.
            holder.tvSeeDetail.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    activity.onSeeDetailClickHandler(dataObj.stringValue("productName"), dataObj.stringValue("productShortName"),
                        dataObj.stringValue("productCode") )
                }
            })
        }
    }

    inner class HoldOnlineProductItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById<CardView>(R.id.cvItem)
        /**
         * This value is read once, when the holder is created and before any bind changes it. It
         * therefore keeps the margin from the inflated layout, which onBindViewHolder restores for
         * rows other than the first.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = itemView.findViewById<TextView>(R.id.tvProductName)
        val vDot: View = itemView.findViewById<View>(R.id.vDot)
        val tvContractAmountInfo: TextView = itemView.findViewById<TextView>(R.id.tvContractAmountInfo)
        val tvContractAmount: TextView = itemView.findViewById<TextView>(R.id.tvContractAmount)
        val tvHoldAmountInfo: TextView = itemView.findViewById<TextView>(R.id.tvHoldAmountInfo)
        val tvHoldAmount: TextView = itemView.findViewById<TextView>(R.id.tvHoldAmount)
        val tvLeftDaysInfo: TextView = itemView.findViewById<TextView>(R.id.tvLeftDaysInfo)
        val tvLeftDays: TextView = itemView.findViewById<TextView>(R.id.tvLeftDays)
        val tvExpectIncomeInfo: TextView = itemView.findViewById<TextView>(R.id.tvExpectIncomeInfo)
        val tvExpectIncome: TextView = itemView.findViewById<TextView>(R.id.tvExpectIncome)
        val tvSeeDetail: TextView = itemView.findViewById<TextView>(R.id.tvSeeDetail)

    }
}
