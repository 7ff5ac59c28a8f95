/*
 * Shows the detail of one transferred online holding, identified by the contract code passed in
 * the launching intent. onCreate sets up the title bar, pull-to-refresh and four explanation
 * dialogs, then initData checks the user's state and the code before starting a refresh. The
 * refresh listener calls getData, which posts the account and contract code and hands the first
 * element of the response to updateViews. The response supplies both the values and their label
 * texts. updateViews stores the labels in a field that the dialog click handlers read later, so a
 * dialog opened before the first successful load reads from the empty JsonObject the field starts
 * with.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import java.math.BigDecimal

class MyTransferredOnlineProductDetailActivity : BaseActivity() {
    /**
     * Set once in initData from the "contractCode" extra and sent by getData. initData closes the
     * page when it is empty, so every request carries a non-empty code.
     */
    private var contractCode: String = ""
    /**
     * Label texts from the server, replaced on each successful load in updateViews. The click
     * handlers read this field when clicked, not when registered, so dialogs always use the labels
     * of the latest load.
     */
    private var attrName: JsonObject = JsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_transferred_online_product_detail_activity)

        // initViews runs before initData so that the refresh listener is already registered when
        // initData starts the first refresh.
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        // Temporary title; updateViews replaces it with the server's "transferDetail" label.
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.transferDetail)
        val itvLeft = findViewById<IconTextView>(R.id.itvLeft)
        itvLeft.setOnClickListener { finish() }
    }


    private fun initViews() {
        // The safe call means that if srlMain is absent, no listener is set. In that case getData,
        // which is reached only through this listener, is never called.
        findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(
            object : SlideDataLayout.SimpleRefreshListener() {
                override fun refreshing(head: View, content: View) {
                    refresh()
                }
            }
        )
        val llExpectRate = findViewById<LinearLayout>(R.id.llExpectRate)
        llExpectRate.setOnClickListener {
            // Each dialog fills two format strings from attrName, a body and a tip. The arguments
            // must match the placeholders of the string resources in count and order;
            // String.format throws MissingFormatArgumentException if a placeholder has no
            // argument.
            AppApplication.instance.generateCiDialog(
                String.format(
                    getString(R.string.transferExpectRateExplain),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("expectRateShort"),
                    attrName.stringValue("buy"),
                    attrName.stringValue("expectRate")
                ),
                String.format(
                    getString(R.string.transferExpectRateExplainTip),
                    attrName.stringValue("buy")
                ),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
        }
        val llHoldRate = findViewById<LinearLayout>(R.id.llHoldRate)
        llHoldRate.setOnClickListener {
            // The hold-rate body takes three labels and its tip five; keep these in step with
            // transferHoldRateExplain and transferHoldRateExplainTip.
            AppApplication.instance.generateCiDialog(
                String.format(
                    getString(R.string.transferHoldRateExplain),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("holdRate"),
                    attrName.stringValue("expectRate")
                ),
                String.format(
                    getString(R.string.transferHoldRateExplainTip),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("holdRate"),
                    attrName.stringValue("tradeIncome"),
                    attrName.stringValue("buyPrice"),
                    attrName.stringValue("holdDay")
                ),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
        }
        val llTradeIncome = findViewById<LinearLayout>(R.id.llTradeIncome)
        llTradeIncome.setOnClickListener {
            AppApplication.instance.generateCiDialog(
                String.format(
                    getString(R.string.transferTradeIncomeExplain),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("tradeIncome")
                ),
                String.format(
                    getString(R.string.transferTradeIncomeExplainTip),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("tradeIncome"),
                    attrName.stringValue("transferPrice"),
                    attrName.stringValue("buyPrice")
                ),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
        }
        val llTradeProfit = findViewById<LinearLayout>(R.id.llTradeProfit)
        llTradeProfit.setOnClickListener {
            // The trade-profit body takes five labels and its tip six, the most of any dialog. A
            // placeholder added to either resource needs an argument here in the same position.
            AppApplication.instance.generateCiDialog(
                String.format(
                    getString(R.string.transferTradeProfitExplain),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("tradeProfit"),
                    attrName.stringValue("transferCharge"),
                    attrName.stringValue("delegateCharge"),
                    attrName.stringValue("deserveIncome")
                ),
                String.format(
                    getString(R.string.transferTradeProfitExplainTip),
                    attrName.stringValue("transferDetail"),
                    attrName.stringValue("tradeProfit"),
                    attrName.stringValue("tradeIncome"),
                    attrName.stringValue("transferCharge"),
                    attrName.stringValue("delegateCharge"),
                    attrName.stringValue("deserveIncome")
                ),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
        }
    }


    private fun initData() {
        // The result is a nullable Boolean. Both null and false close the page, and only true lets
        // loading go ahead.
        val checkResult = AppApplication.instance.checkUserUndoneSteps(
            this, intArrayOf(1, 0, 0, 0, 0), false
        )
        if (checkResult == null) {
            finish()
            return
        }
        if (checkResult == false) {
            finish()
            return
        }

        // A missing extra becomes "" and is handled the same as an empty one: a toast, then the
        // page closes.
        contractCode = intent.getStringExtra("contractCode") ?: ""
        if (contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        findViewById<TextView>(R.id.tvSubTitle).run {
            text = contractCode
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }

        // Starts the first load from code. Later loads come from the user pulling to refresh; both
        // paths end in getData through the listener.
        findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    /**
     * Single entry point used by the refresh listener.
     */
    private fun refresh() {
        getData()
    }

    private fun getData() {
        // Login is checked again on every refresh, not only when the page opens. Without a user,
        // the page shows a toast and closes before any request is sent.
        val loginInfo = AppApplication.instance.userInfo
        if (loginInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // Built as a JSON object so that the values are escaped
        val params = JsonObject().apply {
            addProperty("account", loginInfo.account)
            addProperty("contractCode", contractCode)
        }
        // Each of the three callbacks ends the refresh. Success passes true only after updateViews
        // has filled the views; a server error or a network error passes false and leaves the
        // views as they were.
        WebRequest.post(
            params.toString(),
            "cr/getMyOnlineTransferredDealDetail",
            onSuccess = {
                updateViews(it[0].jsonObjectValue())
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
            },
            onError = { _, _ ->
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            },
            onNetError = {
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }
        )
    }

    private fun updateViews(data: JsonObject) {
        // Replaced first, because the label texts below and any later dialog read this field.
        attrName = data.jsonObjectValue("attrName")

        findViewById<TextView>(R.id.tvTitle).text = attrName.stringValue("transferDetail")

        // This first group sets label texts from attrName, mostly wrapped in a format resource.
        // The second group, starting at tvHoldAmount, sets values from the top level of data.
        findViewById<TextView>(R.id.tvHoldAmountInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("holdAmount")
            )
        findViewById<TextView>(R.id.tvContractRateInfo).text =
            attrName.stringValue("contractExpectRate")
        findViewById<TextView>(R.id.tvBuy).text = attrName.stringValue("buy")
        findViewById<TextView>(R.id.tvExpectRateInfo).text =
            attrName.stringValue("expectRateShort")
        findViewById<TextView>(R.id.tvBuyPriceInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("buyPrice")
            )
        findViewById<TextView>(R.id.tvStartValue).text =
            attrName.stringValue("startValueShort")
        findViewById<TextView>(R.id.tvTransferred).text =
            attrName.stringValue("transfer")
        findViewById<TextView>(R.id.tvTransferredPriceInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("transferPrice")
            )
        findViewById<TextView>(R.id.tvTransferredChargeInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("transferCharge")
            )
        findViewById<TextView>(R.id.tvDelegateChargeInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("delegateCharge")
            )
        findViewById<TextView>(R.id.tvFinish).text = attrName.stringValue("finish")
        findViewById<TextView>(R.id.tvHoldRateInfo).text =
            attrName.stringValue("holdRate")
        findViewById<TextView>(R.id.tvHoldDaysInfo).text =
            String.format(
                getString(R.string.dayWithBrFormatStr),
                attrName.stringValue("holdDay")
            )
        findViewById<TextView>(R.id.tvTradeIncomeInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("tradeIncome")
            )
        findViewById<TextView>(R.id.tvTradeProfitInfo).text =
            String.format(
                getString(R.string.moneyWithBrFormatStr),
                attrName.stringValue("tradeProfit")
            )
        // Amounts go through NumberUtil.format and rates through NumberUtil.formatRate inside
        // rateFormatStr. Dates are parsed and printed again as yyyy-MM-dd.
        findViewById<TextView>(R.id.tvHoldAmount).text = NumberUtil.format(data.stringValue("holdAmount"))
        findViewById<TextView>(R.id.tvContractRate).text = String.format(
            getString(R.string.rateFormatStr), NumberUtil.formatRate(data.stringValue("contractRate"))
        )
        findViewById<TextView>(R.id.tvBuyDate).text =
            data.stringValue("buyDate").toDateObj().toDateStr("yyyy-MM-dd")
        findViewById<TextView>(R.id.tvExpectRate).text = String.format(
            getString(R.string.rateFormatStr), NumberUtil.formatRate(data.stringValue("expectRate"))
        )
        findViewById<TextView>(R.id.tvBuyPrice).text = NumberUtil.format(data.stringValue("buyPrice"))
        findViewById<TextView>(R.id.tvStartValueDate).text =
            data.stringValue("startValueDate").toDateObj().toDateStr("yyyy-MM-dd")
        findViewById<TextView>(R.id.tvPeriodPayBackAmount).text =
            NumberUtil.format(data.stringValue("payBackAmount"))
        // The transferred date comes from the "endValueDate" field, not from a field with
        // "transfer" in its name.
        findViewById<TextView>(R.id.tvTransferredDate).text =
            data.stringValue("endValueDate").toDateObj().toDateStr("yyyy-MM-dd")
        findViewById<TextView>(R.id.tvTransferredPrice).text =
            NumberUtil.format(data.stringValue("transferPrice"))
        findViewById<TextView>(R.id.tvTransferredCharge).text =
            NumberUtil.format(data.stringValue("transferCharge"))
        findViewById<TextView>(R.id.tvDelegateCharge).text =
            NumberUtil.format(data.stringValue("delegateCharge"))
        findViewById<TextView>(R.id.tvFinishDate).text =
            data.stringValue("finishDate").toDateObj().toDateStr("yyyy-MM-dd")
        findViewById<TextView>(R.id.tvHoldRate).text = String.format(
            getString(R.string.rateFormatStr), NumberUtil.formatRate(data.stringValue("holdRate"))
        )
        // Shown as received, with no number formatting. The value key is "holdDays" in data, while
        // the label key above is "holdDay" in attrName.
        findViewById<TextView>(R.id.tvHoldDays).text = data.stringValue("holdDays")
        findViewById<TextView>(R.id.tvTradeIncome).text = NumberUtil.format(data.stringValue("tradeIncome"))
        findViewById<TextView>(R.id.tvTradeProfit).text = NumberUtil.format(data.stringValue("tradeProfit"))

        // The pay-back row is shown only when payBackAmount is strictly greater than zero.
        // BigDecimal comparison ignores scale, so "0.00" hides the row and "12.50" shows it.
        // BigDecimal(String) throws NumberFormatException for an empty or non-numeric string, so
        // this field must hold a number.
        findViewById<LinearLayout>(R.id.llPayBack).visibility =
            if (BigDecimal(data.stringValue("payBackAmount")) > BigDecimal(0)) View.VISIBLE else View.GONE

        // A negative profit takes refreshPositive, while zero or a positive profit takes
        // refreshNegative. For example, "-3.20" gives refreshPositive and "0" gives
        // refreshNegative. Like the pay-back check, this needs tradeProfit to parse as a
        // BigDecimal.
        findViewById<TextView>(R.id.tvTradeProfit)
            .setTextColor(
                ContextCompat.getColor(
                    this,
                    if (BigDecimal(data.stringValue("tradeProfit")) < BigDecimal(0)) R.color.refreshPositive else R.color.refreshNegative
                )
            )
    }
}
