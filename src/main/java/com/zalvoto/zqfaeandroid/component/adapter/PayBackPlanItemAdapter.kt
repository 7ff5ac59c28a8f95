/*
 * Turns a list of JSON repayment-plan entries into RecyclerView rows, each showing a period label,
 * its end date and the expected payback amount. Every row uses one view holder type, which looks
 * up its views once when it is created. Row styling depends on whether the entry is paid and, for
 * unpaid entries, on the isOnline flag. Period numbering and the final amount read
 * payedBeforeContractCreateIssueCount and contractAmount from the owning activity each time a row
 * is bound.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.mine.PayBackPlanActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import java.math.BigDecimal

/**
 * Binding reads data by position, so after assigning a new list the adapter needs a notify call
 * before rows refresh.
 */
class PayBackPlanItemAdapter(
    val context: Context,
    val activity: PayBackPlanActivity,
    var data: List<JsonObject>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only unpaid rows use this flag, to choose their dot drawable.
     */
    var isOnline: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PayBackPlanItemViewHolder(
            LayoutInflater.from(context).inflate(R.layout.pay_back_plan_item, parent, false)
        )
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type check guards the cast, since onCreateViewHolder only builds this holder type.
        if (holder is PayBackPlanItemViewHolder) {
            val vp = data[position]
            // Both branches set every color because holders are recycled, so a reused row would
            // otherwise keep the previous entry's colors.
            if (vp.booleanValue("periodIsPayed")) {
                holder.vDot.setBackgroundResource(R.drawable.bg_text_color_lighter_mine_circle_indicator)
                val textColorLighter = ContextCompat.getColor(context, R.color.textColorLighter)
                holder.tvPeriod.setTextColor(textColorLighter)
                holder.tvPeriodEnd.setTextColor(textColorLighter)
                holder.tvExpectPayBackAmountInfo.setTextColor(textColorLighter)
                holder.tvExpectPayBackAmount.setTextColor(textColorLighter)
            } else {
                if (isOnline) {
                    holder.vDot.setBackgroundResource(R.drawable.bg_primary_light_mine_circle_indicator)
                } else {
                    holder.vDot.setBackgroundResource(R.drawable.bg_honor_dark_mine_circle_indicator)
                }
                val textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
                holder.tvPeriod.setTextColor(textColorDark)
                holder.tvPeriodEnd.setTextColor(ContextCompat.getColor(context, R.color.textColorLight))
                holder.tvExpectPayBackAmountInfo.setTextColor(ContextCompat.getColor(context, R.color.textColorNormal))
                holder.tvExpectPayBackAmount.setTextColor(textColorDark)
            }

            // index is zero-based: with index 2, total 6 and 2 issues paid before the contract,
            // the label gets 1 and 4.
            val period = vp.intValue("index") + 1
            val total = vp.intValue("total")
            // BigDecimal(String) throws NumberFormatException when income is not a plain number.
            val income = BigDecimal(vp.stringValue("income"))
            // Period numbers leave out the issues paid before the contract was created
            holder.tvPeriod.text = String.format(
                context.getString(R.string.productOrIncomeEndPeriodFormatStr),
                period - activity.payedBeforeContractCreateIssueCount,
                total - activity.payedBeforeContractCreateIssueCount
            )
            holder.tvPeriodEnd.text = vp.stringValue("end").toDateObj().toDateStr("yyyy-MM-dd")
            // The last period also pays back the contract amount
            holder.tvExpectPayBackAmount.text = NumberUtil.format(if (period == total) {
                income.add(activity.contractAmount).toPlainString()
            } else {
                income.toPlainString()
            })
        }
    }

    /**
     * Inner class, so each holder keeps a reference to this adapter.
     */
    inner class PayBackPlanItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val vDot: View = itemView.findViewById(R.id.vDot)
        val tvPeriod: TextView = itemView.findViewById(R.id.tvPeriod)
        val tvPeriodEnd: TextView = itemView.findViewById(R.id.tvPeriodEnd)
        val tvExpectPayBackAmountInfo: TextView = itemView.findViewById(R.id.tvExpectPayBackAmountInfo)
        val tvExpectPayBackAmount: TextView = itemView.findViewById(R.id.tvExpectPayBackAmount)
    }
}
