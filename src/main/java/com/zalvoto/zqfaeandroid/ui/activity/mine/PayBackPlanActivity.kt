/*
 * Shows a contract's repayment plan built from intent extras: title, contract code, online flag,
 * contract amount and a JSON plan array. initData drops the periods flagged as paid before the
 * contract was created, then puts the rest into the adapter or shows an empty picture. It finishes
 * with a toast when the amount or plan is unusable. After layout and a short delay, initViews
 * scrolls the list to the first unpaid period.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.view.View
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.PayBackPlanItemAdapter
import com.zalvoto.zqfaeandroid.component.layout.ItemLinearLayoutManager
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonArray
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.pay_back_plan_activity.*
import java.math.BigDecimal

class PayBackPlanActivity : BaseActivity() {
    private val dataAdapter by lazy {
        val dataArr = ArrayList<JsonObject>()
        PayBackPlanItemAdapter(this, this, dataArr)
    }
    /**
     * Number of periods removed by the isPayedBeforeContractCreate filter; set in initData.
     */
    var payedBeforeContractCreateIssueCount = 0
    var isOnline = true
    var contractAmount = BigDecimal(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_back_plan_activity)

        initTitle()
        initViews()

        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.payBackPlan)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        rvMain.layoutManager = ItemLinearLayoutManager(this)
        rvMain.adapter = dataAdapter

        // scroll to the first unpaid period once the list is shown
        rvMain.post {
            CommonUtil.delay(0.6F) {
                // initData has filled the adapter by the time this delayed callback runs, but an
                // empty list needs no scroll.
                if (!dataAdapter.data.isEmpty()) {
                    // The paid count equals the first unpaid index only when paid periods come
                    // first. Example: 5 rows with 2 paid scrolls to 2; with 5 paid it clamps to 4.
                    val existRepayCount = dataAdapter.data.filter {
                        it.booleanValue("periodIsPayed")
                    }.size
                    rvMain.smoothScrollToPosition(if (existRepayCount >= dataAdapter.data.size) dataAdapter.data.size - 1 else existRepayCount)
                }
            }
        }
    }

    private fun initData() {
        when (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)) {
            null -> {
                finish()
                return
            }
            false -> {
                finish()
                return
            }
            else -> {
            }
        }

        tvTitle.text = intent.getStringExtra("titleStr")
        tvSubTitle.text = intent.getStringExtra("contractCode")
        // Hides the subtitle when no contract code was passed.
        tvSubTitle.visibility = if (tvSubTitle.text.isEmpty()) View.GONE else View.VISIBLE

        isOnline = try {
            intent.getBooleanExtra("isOnline", true)
        } catch (e: Exception) {
            true
        }

        // A missing or non-numeric extra makes the BigDecimal constructor throw; falling back to 0
        // then fails the check below.
        contractAmount = try {
            BigDecimal(intent.getStringExtra("contractAmount"))
        } catch (e: Exception) {
            BigDecimal(0)
        }
        val payBackPlanArray = intent.getStringExtra("payBackPlan").toJsonArray()

        // Needs a positive amount and at least one period; anything else is treated as bad
        // arguments.
        if (contractAmount > BigDecimal(0) && payBackPlanArray.size() > 0) {
            dataAdapter.isOnline = isOnline
            dataAdapter.data = payBackPlanArray.map {
                it.jsonObjectValue()
            }.filter {
                !it.booleanValue("isPayedBeforeContractCreate")
            }
            dataAdapter.notifyDataSetChanged()
            // Example: 12 periods with 3 flagged shows 9 rows and stores 3.
            payedBeforeContractCreateIssueCount = payBackPlanArray.size() - dataAdapter.data.size
            // If every period was flagged, the list is hidden and the llPic placeholder is shown
            // instead.
            if (dataAdapter.data.isEmpty()) {
                llPic.visibility = View.VISIBLE
                rvMain.visibility = View.GONE
            } else {
                llPic.visibility = View.GONE
                rvMain.visibility = View.VISIBLE
            }
        } else {
            R.string.pageInitArgumentsError.toast(this)
            finish()
        }
    }
}
