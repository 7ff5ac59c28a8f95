/*
 * Binds each object of a JSON array of repayment periods to a row that shows its end date, its
 * period number over the total, and a tip line. The three public fields are read on every bind, so
 * set them before the list is bound, or call a notify method after changing them.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr

class ProductPayBackPlanItemAdapter(val context: Context, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Number of days inserted into the payBackInDays format string for every row's tip.
   */
  var payBackInDays = 0
  var payBackName = ""
  /**
   * Subtracted from each item's "index" so that numbering skips periods already passed.
   */
  var pastPeriodsCount = 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.product_pay_back_plan_item, parent, false)
    return ProductPayBackPlanItemViewHolder(view)
  }

  override fun getItemCount(): Int {
    return data.size()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ProductPayBackPlanItemViewHolder) {
      val jsObj = data[position].jsonObjectValue()
      // The "end" string is parsed into a date and re-formatted as year-month-day for display.
      val d = jsObj.stringValue("end").toDateObj()
      holder.tvDate.text = d.toDateStr("yyyy-MM-dd")
      // The period shown is index plus one minus pastPeriodsCount; index 4 with pastPeriodsCount 2
      // shows 3 over data.size().
      holder.tvPeriod.text = String.format(context.getString(R.string.productOrIncomeEndPeriodFormatStr), jsObj.intValue("index") + 1 - pastPeriodsCount, data.size())
      holder.tvTip.text = String.format(context.getString(R.string.payBackInDays), payBackInDays) + payBackName
    }
  }

  inner class ProductPayBackPlanItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    val tvPeriod: TextView = itemView.findViewById(R.id.tvPeriod)
    val tvTip: TextView = itemView.findViewById(R.id.tvTip)
  }
}
