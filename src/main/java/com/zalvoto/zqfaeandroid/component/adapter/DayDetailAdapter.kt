/*
 * Lists the contracts that pay out on one day of the pay-back calendar. Each row shows the
 * contract code, the product, the issue number and the expected amount. onBindViewHolder reads
 * each JSON object from the array and works out the issue counts and amount from its
 * curPeriodPayPlan object. It also wires a row click that first passes a double-click guard and a
 * user-step check through AppApplication, then opens either the online or the offline contract
 * detail screen. setData replaces the list: it swaps the array, switches between the list and an
 * empty-state layout, and triggers a full rebind.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.ui.activity.account.PayBackCalendarActivity
import com.zalvoto.zqfaeandroid.ui.activity.honor.OfflineContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractDetailActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import java.math.BigDecimal

class DayDetailAdapter(val context: Context, private val parent: PayBackCalendarActivity, private var data: JsonArray): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Here parent is the ViewGroup argument, which shadows the activity property of the same
        // name.
        val view = LayoutInflater.from(context).inflate(R.layout.pay_back_calendar_day_detail_item, parent, false)
        return DayDetailItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DayDetailItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()
            holder.tvContractCode.text = dataObj.stringValue("contractCode")
            holder.tvProductName.text = dataObj.stringValue("productShortName")
            val curPeriodPayPlanObj = dataObj.jsonObjectValue("curPeriodPayPlan")
            val payedBeforeContractCreateIssueCount = dataObj.intValue("payedBeforeContractCreateIssueCount")
            // index is zero-based, hence the +1. Issues paid before the contract was created are
            // subtracted from both the number and the total. For example, index 4, total 12 and
            // payedBeforeContractCreateIssueCount 2 give issueIndex 5, shown as 3 of 10.
            val issueIndex = curPeriodPayPlanObj.intValue("index") + 1
            val issueTotal = curPeriodPayPlanObj.intValue("total")
            holder.tvPayBackIssue.text = String.format(context.getString(R.string.contractPayBackPeriodAndTotal), issueIndex - payedBeforeContractCreateIssueCount, issueTotal - payedBeforeContractCreateIssueCount)
            // Both tradeNum and income must hold numeric text, because the BigDecimal(String)
            // constructor throws NumberFormatException otherwise.
            val contractAmount = BigDecimal(dataObj.stringValue("tradeNum"))
            // The last-issue test below compares the unadjusted issueIndex and issueTotal. For
            // example, with tradeNum 10000 and income 50, the final issue shows 10050 and any
            // earlier issue shows 50. toPlainString keeps exponent notation out of the text passed
            // to NumberUtil.format.
            val issueIncome = BigDecimal(curPeriodPayPlanObj.stringValue("income"))
            // The last issue pays back the principal together with the income
            holder.tvExpectPayBackAmount.text = String.format(context.getString(R.string.moneyFormatStr), if (issueIndex == issueTotal) NumberUtil.format(contractAmount.add(issueIncome).toPlainString()) else NumberUtil.format(issueIncome.toPlainString()))
            // Only the last row hides its divider. Visibility is set in both cases because holders
            // are recycled.
            holder.hDivide.visibility = if (position == data.size() - 1) View.GONE else View.VISIBLE
            holder.llContractItem.setOnClickListener {
                // Skips a click that CommonUtil.isFastDoubleClick flags, so a quick double tap
                // does not run the navigation twice.
                if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
                // The check result is handled as three cases: null opens the login flow, false
                // stops silently, and true falls through to navigation.
                val checkResult = AppApplication.instance.checkUserUndoneSteps(parent, intArrayOf(1, 0, 0, 0, 0), true)
                when(checkResult) {
                    null -> {
                        AppApplication.instance.openLoginFlow(parent)
                        return@setOnClickListener
                    }
                    false -> return@setOnClickListener
                    else -> {}
                }
                // isOnline picks the online or the offline detail screen, and both receive the
                // same four extras.
                if (dataObj.booleanValue("isOnline")) {
                    val intent = Intent(parent, ContractDetailActivity::class.java)
                    intent.putExtra("productName", dataObj.stringValue("productName"))
                    intent.putExtra("productShortName", dataObj.stringValue("productShortName"))
                    intent.putExtra("productCode", dataObj.stringValue("productCode"))
                    intent.putExtra("contractCode", dataObj.stringValue("contractCode"))
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the detail activity is already in the task,
                    // the activities above it are cleared instead of a new instance being stacked
                    // over them.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    parent.startActivity(intent)
                } else {
                    val intent = Intent(parent, OfflineContractDetailActivity::class.java)
                    intent.putExtra("productName", dataObj.stringValue("productName"))
                    intent.putExtra("productShortName", dataObj.stringValue("productShortName"))
                    intent.putExtra("productCode", dataObj.stringValue("productCode"))
                    intent.putExtra("contractCode", dataObj.stringValue("contractCode"))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    parent.startActivity(intent)
                }
            }
        }
    }

    fun setData(rv: RecyclerView?, ll: LinearLayout?, data: JsonArray) {
        // Both views are optional, and a null one is skipped. An empty array shows ll and hides
        // rv, and a non-empty array does the reverse.
        if (data.size() > 0) {
            rv?.visibility = View.VISIBLE
            ll?.visibility = View.GONE
        } else {
            rv?.visibility = View.GONE
            ll?.visibility = View.VISIBLE
        }
        this.data = data
        // notifyDataSetChanged rebinds every row, which also updates which row counts as last and
        // so hides its divider.
        notifyDataSetChanged()
    }

    inner class DayDetailItemViewHolder: RecyclerView.ViewHolder {
        val llContractItem: LinearLayout
        val tvContractCode: TextView
        val tvProductName: TextView
        val tvPayBackIssue: TextView
        val tvExpectPayBackAmount: TextView
        val hDivide: DashLine

        constructor(itemView: View) : super(itemView) {
            llContractItem = itemView.findViewById(R.id.llContractItem)
            tvContractCode = itemView.findViewById(R.id.tvContractCode)
            tvProductName = itemView.findViewById(R.id.tvProductName)
            tvPayBackIssue = itemView.findViewById(R.id.tvPayBackIssue)
            tvExpectPayBackAmount = itemView.findViewById(R.id.tvExpectPayBackAmount)
            hDivide = itemView.findViewById(R.id.hDivide)
        }
    }
}
