/*
 * Lets the user set a resale price for a held contract and see the figures derived from it, then
 * moves on to a confirmation screen. initData reads the product and contract from the launching
 * Intent and closes the screen if required values are missing. It then calls getData, which loads
 * server figures into hangOnData, sets the allowed price range and writes a default price into the
 * price field. The price field's text watcher, set up in initViews, recomputes holding rate, trade
 * profit and the buyer's expected income and rate on each change. Info rows open explanation
 * dialogs built from the server's attrName labels, and the next-step handler checks the price
 * again before passing everything on. A layout listener, active between onResume and onPause,
 * scrolls the price card above the soft keyboard.
 */
package com.zalvoto.zqfaeandroid.ui.activity.transfer

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.filter.MoneyValueFilter
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.doubleValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObject
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import de.mateware.snacky.Snacky

import java.math.BigDecimal

import kotlin.math.min

/**
 * The activity is also its own layout-change listener, and that listener is attached to
 * llActivityRoot only between onResume and onPause.
 */
class HangOnlineProductForSellActivity : BaseActivity(), View.OnLayoutChangeListener {

    /**
     * Screen height in pixels, read once in initLayoutChangedListener and used only to derive
     * keyHeight.
     */
    private var screenHeight = 0

    /**
     * Minimum shrink of the root's bottom edge, in pixels, that onLayoutChange treats as the
     * keyboard opening. It is zero until initLayoutChangedListener runs at the end of onCreate.
     */
    private var keyHeight = 0

    /**
     * True while tvPriceRegion is slid in. It guards showPriceRegion and hidePriceRegion so each
     * animation runs only when the state actually changes.
     */
    private var isShowPriceRegion: Boolean = false
    /**
     * translationX of tvPriceRegion captured just before it slides in, so hidePriceRegion can
     * return it to the same offset.
     */
    private var oTx: Float = 0F

    /**
     * Allowed price range from the server. Both bounds stay 0 until getData succeeds, so before
     * that only a price equal to 0 passes the range checks.
     */
    private var productTransferMaxPrice = BigDecimal(0)
    private var productTransferMinPrice = BigDecimal(0)

    /**
     * Default price: contract number plus income due but not received, clamped into the allowed
     * range. The trade profit on screen is measured against it.
     */
    private var presupposeTransferPrice = BigDecimal(0)

    /**
     * Last values stored by the price watcher. The next-step handler sends them on unchanged, so
     * they are only as current as the last text change.
     */
    private var holdRate = BigDecimal(0)
    private var productRate = BigDecimal(0)
    private var contractRate = BigDecimal(0)
    /**
     * Holding days from the Intent (default 0). They multiply the invested amount in the holdRate
     * divisor and are shown as is in tvHoldDays.
     */
    private var realHoldDays = 0

    /**
     * Response object from getData. It is null until that call succeeds, and every explanation
     * dialog and the next step check it first.
     */
    private var hangOnData: JsonObject? = null

    /**
     * 产品代码
     */
    private var productCode = ""

    /**
     * Required Intent extra; here it is only checked for emptiness in initData.
     */
    private var productName = ""

    /**
     * Required Intent extra, shown as the product title in tvProductName.
     */
    private var productShortName = ""

    /**
     * 合同编号
     */
    private var contractCode = ""

    /**
     * Contract number from the Intent, parsed as BigDecimal (0 if missing or not numeric). It is
     * sent in the load request and is the base for the default price and the buyer's income.
     */
    private var contractNum = BigDecimal(0)

    /**
     * Invested amount from the Intent (0 if missing or not numeric). It is the base of the
     * holding-rate formula and is shown in tvInvestmentAmount.
     */
    private var contractAmount = BigDecimal(0)

    /**
     * Income already paid out on the contract. It is added back into the seller's holding gain, so
     * a price equal to the invested amount still gives a positive holdRate when income was paid.
     */
    private var contractPayedIncome = BigDecimal(0)

    /**
     * Order matters: initViews attaches the price watcher before initData can start getData, whose
     * success writes the default price into the field. initLayoutChangedListener still runs when
     * initData has called finish(), because that return only leaves initData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hang_online_product_for_sell_activity)
        initTitle()
        initViews()
        initData()
        initLayoutChangedListener()
    }

    /**
     * Paired with onPause, so the listener is attached once per foreground period and never added
     * twice.
     */
    override fun onResume() {
        super.onResume()
        findViewById<LinearLayout>(R.id.llActivityRoot)?.addOnLayoutChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        findViewById<LinearLayout>(R.id.llActivityRoot)?.removeOnLayoutChangeListener(this)
    }

    // When the soft keyboard opens, scroll so the transfer price card stays visible
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The root's bottom must shrink by more than keyHeight. Smaller changes, or a zero old or
        // new bottom, are ignored. Example: with keyHeight 480, a bottom dropping from 1800 to
        // 1100 (a change of 700) counts as the keyboard opening.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > keyHeight) {
            val location = IntArray(2)
            location[0] = 0
            location[1] = 0
            findViewById<CardView>(R.id.cvTransferPrice).getLocationOnScreen(location)
            // How far the card's lower edge sits below the root's new bottom, e.g. card top 900 +
            // height 400 − bottom 1100 = 200. A positive distance is scrolled exactly, which
            // brings the card's bottom up to that edge.
            val distance = location[1] + findViewById<CardView>(R.id.cvTransferPrice).height - bottom
            if (distance > 0) {
                val scrollView = findViewById<ScrollView>(R.id.svMain)
                scrollView.smoothScrollBy(0, distance)
            }
        }
    }

    private fun initTitle() {
        // On API 23 and later the status bar uses the primary colour with the stable-layout flag;
        // older versions get a black bar.
        if (Build.VERSION.SDK_INT >= 23) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.primaryNormal)
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            window.statusBarColor = Color.BLACK
        }
        findViewById<Toolbar>(R.id.tbTitle).setBackgroundColor(ContextCompat.getColor(this, R.color.primaryNormal))
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.hangOnForSell)
        findViewById<TextView>(R.id.tvTitle).setTextColor(Color.WHITE)
        findViewById<IconTextView>(R.id.itvLeft).setTextColor(Color.WHITE)
        // The left icon is the back control and simply closes the screen.
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Sets a numeric keyboard with decimals and puts MoneyValueFilter on the inner EditText.
        // Assigning the filters array replaces any filters the field already had.
        findViewById<ClearEditText>(R.id.cetTransferPrice).setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        findViewById<ClearEditText>(R.id.cetTransferPrice).getEditText().filters = arrayOf<InputFilter>(MoneyValueFilter())
        findViewById<ClearEditText>(R.id.cetTransferPrice).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Runs on each text change. An empty or unparsable entry is treated as 0 rather
                // than failing, so every figure below is still recomputed.
                val currentInput = findViewById<ClearEditText>(R.id.cetTransferPrice).getText().trim().toString()
                var curPrice = BigDecimal(0)
                try {
                    curPrice = BigDecimal(currentInput)
                } catch (e: Exception) {
                    curPrice = BigDecimal(0)
                }
                // Bounds are inclusive and compared with compareTo, so 100 and 100.00 both match a
                // bound of 100. In range, the text turns dark and the range hint slides out;
                // otherwise the text turns red and the hint slides in showing the range.
                if (curPrice >= productTransferMinPrice && curPrice <= productTransferMaxPrice) {
                    findViewById<ClearEditText>(R.id.cetTransferPrice).setTextColor(ContextCompat.getColor(this@HangOnlineProductForSellActivity, R.color.textColorDark))
                    hidePriceRegion()
                } else {
                    findViewById<ClearEditText>(R.id.cetTransferPrice).setTextColor(Color.RED)
                    findViewById<TextView>(R.id.tvPriceRegion).text = "${NumberUtil.format(productTransferMinPrice.toPlainString())} 元 ≤ ￥ ≤ ${NumberUtil.format(productTransferMaxPrice.toPlainString())} 元"
                    showPriceRegion()
                }

                // Holding rate = (price − invested + paid income) ÷ (invested × holding days) ×
                // 36500, using the imported div extension. Example: price 10100, invested 10000,
                // paid 20 and 30 days give 120 ÷ 300000 × 36500 = 14.6.
                holdRate = (curPrice - contractAmount + contractPayedIncome).div(contractAmount * realHoldDays.toBigDecimal()) * 36500.toBigDecimal()
                findViewById<TextView>(R.id.tvHoldRate).text = String.format(getString(R.string.rateFormatStr), NumberUtil.formatRate(holdRate.toPlainString()))
                // A zero or negative holding rate is shown in red.
                if (holdRate <= BigDecimal(0)) {
                    findViewById<TextView>(R.id.tvHoldRate).setTextColor(Color.RED)
                } else {
                    findViewById<TextView>(R.id.tvHoldRate).setTextColor(ContextCompat.getColor(this@HangOnlineProductForSellActivity, R.color.textColorDark))
                }

                // Difference from the default price, e.g. 10100 − 10020 = 80. It is negative when
                // the entry is below the default.
                val tradeProfit = curPrice - presupposeTransferPrice
                findViewById<TextView>(R.id.tvTradeProfit).text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(tradeProfit.toPlainString()))

                // Before getData succeeds the watcher stops here. Holding rate and trade profit
                // still update, but the buyer figures, productRate and contractRate do not.
                val data = hangOnData ?: return
                // productRate and contractRate are stored for the next step, which reads these
                // fields rather than recomputing them.
                productRate = BigDecimal(data.stringValue("productRate"))
                contractRate = BigDecimal(data.stringValue("contractRate"))
                val lastPeriodDays = BigDecimal(data.stringValue("leftValueDays"))
                // Income the contract earns over its current period's value days (value date to
                // due date), all paid to the buyer at the due date: holding amount ×
                // contract rate / 36500 × leftValueDays. For example, 10000 × 7.3 / 36500 × 100 =
                // 200, so a buyer paying 10000 would expect 10200 − 10000 = 200.
                val contractAccumulateIncome = (contractNum * contractRate).div(36500.toBigDecimal()) * lastPeriodDays
                // Buyer's expected income = contract number + accrued income − price. With the 200
                // accrued in the example above and a price of 10100, this is 10000 + 200 − 10100 =
                // 100.
                val expectIncome = (contractNum + contractAccumulateIncome) - curPrice
                // Denominator of the expected rate: price × lastPeriodDays. This is a different
                // response field from the leftValueDays used for the accrued income.
                val lastPeriodDaysForThisYear = curPrice * BigDecimal(data.stringValue("lastPeriodDays"))
                // When this product equals BigDecimal(0), the rate shows ∞ instead of dividing. An
                // example is an empty field (parsed as BigDecimal(0)) times a whole number of
                // days.
                if (lastPeriodDaysForThisYear == BigDecimal(0)) {
                    findViewById<TextView>(R.id.tvExpectRate).text = "∞ %"
                } else {
                    // Expected rate = expected income × 36500 ÷ (price × lastPeriodDays). Example:
                    // 100 × 36500 ÷ (10100 × 100) ≈ 3.61.
                    val expectRate = (expectIncome * 36500.toBigDecimal()).div(lastPeriodDaysForThisYear)
                    findViewById<TextView>(R.id.tvExpectRate).text = String.format(getString(R.string.rateFormatStr), NumberUtil.formatRate(expectRate.toPlainString()))
                }

                // Buy price repeats the entered price. Expected income is negative when the price
                // exceeds contract number plus accrued income.
                findViewById<TextView>(R.id.tvBuyPrice).text = NumberUtil.format(curPrice.toPlainString())
                findViewById<TextView>(R.id.tvExpectIncome).text = NumberUtil.format(expectIncome.toPlainString())
            }

        })

        // Checking rbYes shows the delegate-protocol row. Unchecking hides it and clears
        // cbAcceptDelegate, so an acceptance never stays set while the row is hidden.
        findViewById<RadioButton>(R.id.rbYes).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.llDelegateProtocol).visibility =
                    if (!isChecked) {
                        if (findViewById<CheckBox>(R.id.cbAcceptDelegate).isChecked) {
                            findViewById<CheckBox>(R.id.cbAcceptDelegate).isChecked = false
                        }
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
        }

        // The price row and the range hint open the same transfer-price explanation. As in every
        // click handler here, isFastDoubleClick drops a repeated tap.
        findViewById<LinearLayout>(R.id.llTransferPrice).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            showTransferPriceTip()
        }

        findViewById<TextView>(R.id.tvPriceRegion).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            showTransferPriceTip()
        }

        // Each info row below shows a dialog whose texts come from the attrName labels in
        // hangOnData. While hangOnData is null, it shows only the page-arguments error toast.
        findViewById<LinearLayout>(R.id.llTradeProfit).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            var attrInfo = hangOnData?.jsonObject("attrName")

            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.tradeProfitExplain),
                        attrInfo.stringValue("transferProfit"),
                        attrInfo.stringValue("deserveIncome"),
                        attrInfo.stringValue("deserveIncome")),
                        String.format(getString(R.string.tradeProfitSubExplain),
                        attrInfo.stringValue("transferProfit"),
                        attrInfo.stringValue("transferPrice"),
                        attrInfo.stringValue("holdAmount"),
                        attrInfo.stringValue("deserveIncome")),
                        getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        // The sub-text shows the service-charge rate from hangOnData × 100, using 0.0 when
        // doubleValue gives null. A rate of 0.005 appears as 0.5.
        findViewById<LinearLayout>(R.id.llTransferCharge).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            var attrInfo = hangOnData?.jsonObject("attrName")
            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.transferChargeExplain), attrInfo.stringValue("transferCharge")),
                        String.format(getString(R.string.transferChargeSubExplain),
                        attrInfo.stringValue("transferCharge"),
                        attrInfo.stringValue("holdAmount"),
                        (hangOnData?.doubleValue("productTransferServiceChargeRate")?:0.0) * 100), getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        findViewById<LinearLayout>(R.id.llDeserveIncome).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")

            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.deserveIncomeExplain), attrInfo.stringValue("deserveIncome")),
                        String.format(getString(R.string.deserveIncomeSubExplain),
                        attrInfo.stringValue("deserveIncome"),
                        attrInfo.stringValue("holdAmount"),
                        attrInfo.stringValue("expectRateShort"),
                        attrInfo.stringValue("valueDay")), getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        findViewById<LinearLayout>(R.id.llHoldRate).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")
            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.holdRateExplain),
                        attrInfo.stringValue("holdRate"),
                        attrInfo.stringValue("holdDay"),
                        attrInfo.stringValue("expectRate")),
                        String.format(getString(R.string.holdRateSubExplain),
                        attrInfo.stringValue("holdRate"),
                        attrInfo.stringValue("transferPrice"),
                        attrInfo.stringValue("investmentAmount"),
                        attrInfo.stringValue("investmentAmount"),
                        attrInfo.stringValue("holdDay")),
                        getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        // The hold-days and value-days dialogs pass null as the second text, so they show only a
        // main message.
        findViewById<LinearLayout>(R.id.llHoldDays).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")
            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.holdDaysExplain), attrInfo.stringValue("holdDay")), null,  getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        findViewById<LinearLayout>(R.id.llValueDays).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")

            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.valueDaysExplain),
                        attrInfo.stringValue("valueDay"), attrInfo.stringValue("startValueShort")), null, getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        findViewById<LinearLayout>(R.id.llBuyPrice).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")
            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.buyPriceExplain),
                        attrInfo.stringValue("buyPrice"),
                        attrInfo.stringValue("transferPrice"),
                        attrInfo.stringValue("buy"),
                        attrInfo.stringValue("investmentAmount")), null, getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        findViewById<LinearLayout>(R.id.llExpectRate).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")

            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.expectRateMayError), attrInfo.stringValue("expectRateShort")),
                        String.format(getString(R.string.expectRateMayErrorTip),
                        attrInfo.stringValue("expectRateShort"),
                        attrInfo.stringValue("transferPrice"),
                        attrInfo.stringValue("leftPeriod"),
                        attrInfo.stringValue("expectIncome")), getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        // Same pattern as the transfer-charge dialog, but with the delegate charge and its rate ×
        // 100.
        findViewById<LinearLayout>(R.id.llDelegateCharge).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val attrInfo = hangOnData?.jsonObject("attrName")
            if (attrInfo == null) {
                R.string.pageInitArgumentsError.toast(this)
            } else {
                AppApplication.instance.generateCiDialog(String.format(getString(R.string.delegateChargeExplain),
                        attrInfo.stringValue("transferCharge"),
                        attrInfo.stringValue("delegateCharge")),
                        String.format(getString(R.string.delegateChargeSubExplain),
                        attrInfo.stringValue("delegateCharge"),
                        attrInfo.stringValue("holdAmount"),
                        (hangOnData?.doubleValue("productDelegateTransferServiceChargeRate")?:0.0) * 100), getString(R.string.iKnow)).show(supportFragmentManager)
            }
        }

        // Opens the delegate transfer agreement in WebKitActivity with a title and sharing turned
        // off.
        findViewById<TextView>(R.id.tvProtocol).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            startActivity(Intent(this, WebKitActivity::class.java).putExtra("url",
                    "https://agreements.example/products/normal/transfer/DelegateTransferAgreement.html")
                    .putExtra("titleStr", getString(R.string.delegateTransferAgreement))
                    .putExtra("share", false)
            )
        }

        // Checks and navigation are in onBtnNextStepClickHandler.
        findViewById<Button>(R.id.btnNextStep).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onBtnNextStepClickHandler()
        }
    }

    /**
     * Reads the launch extras. BigDecimal(null) and non-numeric text both throw and are caught, so
     * contractNum, contractAmount and contractPayedIncome quietly become 0.
     */
    private fun initData() {
        productCode = intent.getStringExtra("productCode") ?: ""
        productName = intent.getStringExtra("productName") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""
        contractNum = try {
            BigDecimal(intent.getStringExtra("contractNum"))
        } catch (e: Exception) {
            BigDecimal(0)
        }
        contractAmount = try {
            BigDecimal(intent.getStringExtra("contractAmount"))
        } catch (e: Exception) {
            BigDecimal(0)
        }

        realHoldDays = try {
            intent.getIntExtra("realHoldDays", 0)
        } catch (e: Exception) {
            0
        }

        contractPayedIncome = try {
            BigDecimal(intent.getStringExtra("contractPayedIncome"))
        } catch (e: Exception) {
            BigDecimal(0)
        }

        // Only the four text extras are required. Numeric extras that fell back to 0 do not stop
        // the screen.
        if (productCode.isEmpty() || productName.isEmpty() || productShortName.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // Continues only when checkUserUndoneSteps returns true; false and null both close the
        // screen.
        if (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false) != true) {
            finish()
            return
        }

        // Figures known from the Intent are shown before the request, so they appear even if the
        // request fails.
        findViewById<TextView>(R.id.tvProductName).text = productShortName
        findViewById<TextView>(R.id.tvContractCode).text = contractCode
        findViewById<TextView>(R.id.tvInvestmentAmount).text = NumberUtil.format(contractAmount.toPlainString())
        findViewById<TextView>(R.id.tvHoldAmount).text = NumberUtil.format(contractNum.toPlainString())

        // The request starts only after both checks pass.
        getData()
    }

    /**
     * keyHeight is the smaller of a quarter of the screen height and 200dp converted by
     * ScreenUtil.dp2px. Example: on a 1920px screen where dp2px returns 600, keyHeight is min(480,
     * 600) = 480.
     */
    private fun initLayoutChangedListener() {
        screenHeight = ScreenUtil.getScreenHeight(this)
        keyHeight = min(screenHeight / 4, ScreenUtil.dp2px(applicationContext, 200f).toInt())
    }

    /**
     * Slides tvPriceRegion from its resting offset to translationX 0 over 600 ms with a light
     * overshoot. The guard means oTx is captured only while the hint is hidden; capturing it while
     * shown would store 0 and leave hidePriceRegion with no offset to return to.
     */
    private fun showPriceRegion() {
        if (!isShowPriceRegion) {
            isShowPriceRegion = true
            oTx = findViewById<TextView>(R.id.tvPriceRegion).translationX
            val animator = ValueAnimator.ofFloat(oTx, 0f)
            animator.duration = 600
            animator.interpolator = OvershootInterpolator(0.6f)
            animator.addUpdateListener { v ->
                findViewById<TextView>(R.id.tvPriceRegion).translationX = v.animatedValue as Float
            }
            animator.start()
        }
    }

    /**
     * Reverses showPriceRegion back to oTx with a stronger overshoot (1.2 against 0.6). It does
     * nothing if the hint is not shown.
     */
    private fun hidePriceRegion() {
        if (isShowPriceRegion) {
            isShowPriceRegion = false
            val animator = ValueAnimator.ofFloat(0f, oTx)
            animator.duration = 600
            animator.interpolator = OvershootInterpolator(1.2f)
            animator.addUpdateListener { v ->
                findViewById<TextView>(R.id.tvPriceRegion).translationX = v.animatedValue as Float
            }
            animator.start()
        }
    }

    /**
     * Posts productCode, contractCode and contractNum, each placed into the JSON text as is.
     * Errors show on the next-step button, and its retry calls getData again.
     */
    private fun getData() {
        WebRequest.post(
                json = "{'productCode' : '$productCode', 'contractCode' : '$contractCode', 'contractNum' : '${contractNum.toPlainString()}'}",
                fUrl = "cr/getOnlineProductHangOnData",
                loadingFm = supportFragmentManager,
                errMsgView = findViewById(R.id.btnNextStep),
                showRetryBtn = true,
                retryAction = { getData() },
                onSuccess = { data ->

                                  hangOnData = data[0].jsonObjectValue()

                                  hangOnData?.let { data ->
                                      val attrInfo = data.jsonObjectValue("attrName")
                                      // attrName labels fill the Info captions. The same labels
                                      // later feed every explanation dialog.
                                      findViewById<TextView>(R.id.tvProductEndValueInfo).text = attrInfo.stringValue("endValue")
                                      findViewById<TextView>(R.id.tvLeftDaysInfo).text = String.format(getString(R.string.dayWithBrFormatStr), attrInfo.stringValue("leftPeriod"))
                                      findViewById<TextView>(R.id.tvTransferPriceInfo).text = attrInfo.stringValue("transferPrice")
                                      findViewById<ClearEditText>(R.id.cetTransferPrice).setHint(String.format(getString(R.string.inputFormatStr), attrInfo.stringValue("transferPrice")))
                                      findViewById<TextView>(R.id.tvTradeProfitInfo).text = attrInfo.stringValue("transferProfit") + "："
                                      findViewById<TextView>(R.id.tvTransferChargeInfo).text = attrInfo.stringValue("transferCharge") + "："
                                      findViewById<TextView>(R.id.tvDeserveIncomeInfo).text = String.format(getString(R.string.moneyWithBrFormatStr), attrInfo.stringValue("deserveIncome"))
                                      findViewById<TextView>(R.id.tvInvestmentAmountInfo).text = String.format(getString(R.string.moneyWithBrFormatStr), attrInfo.stringValue("investmentAmount"))
                                      findViewById<TextView>(R.id.tvHoldAmountInfo).text = String.format(getString(R.string.moneyWithBrFormatStr), attrInfo.stringValue("holdAmount"))
                                      findViewById<TextView>(R.id.tvHoldRateInfo).text = attrInfo.stringValue("holdRate")
                                      findViewById<TextView>(R.id.tvHoldDaysInfo).text = String.format(getString(R.string.dayWithBrFormatStr), attrInfo.stringValue("holdDay"))
                                      findViewById<TextView>(R.id.tvValueDaysInfo).text = String.format(getString(R.string.dayWithBrFormatStr), attrInfo.stringValue("valueDay"))
                                      findViewById<TextView>(R.id.tvBuyPriceInfo).text = String.format(getString(R.string.moneyWithBrFormatStr), attrInfo.stringValue("buyPrice"))
                                      findViewById<TextView>(R.id.tvExpectIncomeInfo).text = String.format(getString(R.string.moneyWithBrFormatStr), attrInfo.stringValue("expectIncome"))
                                      findViewById<TextView>(R.id.tvExpectRateInfo).text = attrInfo.stringValue("expectRateShort")
                                      findViewById<TextView>(R.id.tvDelegateChargeInfo).text = attrInfo.stringValue("delegateCharge") + "："

                                      findViewById<TextView>(R.id.tvProductEndValue).text = data.stringValue("productEndDate")
                                      findViewById<TextView>(R.id.tvLeftDays).text = data.intValue("lastPeriodDays").toString()
                                      findViewById<TextView>(R.id.tvTransferCharge).text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(data.stringValue("productTransferServiceCharge")))
                                      findViewById<TextView>(R.id.tvDeserveIncome).text = NumberUtil.format(data.stringValue("deserveButNotGetIncome"))
                                      // tvHoldDays shows realHoldDays from the Intent, not a value
                                      // from the response.
                                      findViewById<TextView>(R.id.tvHoldDays).text = realHoldDays.toString()
                                      findViewById<TextView>(R.id.tvValueDays).text = data.stringValue("curPeriodHoldDays")
                                      findViewById<TextView>(R.id.tvDelegateCharge).text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(data.stringValue("productDelegateTransferServiceCharge")))

                                      // The range is set before the default price is written
                                      // below, because the watcher compares any new text against
                                      // it.
                                      productTransferMaxPrice = BigDecimal(data.stringValue("productTransferMaxPrice"))
                                      productTransferMinPrice = BigDecimal(data.stringValue("productTransferMinPrice"))

                                      // Default price = contract number + income due but not yet
                                      // paid, clamped to the range. Example: 10000 + 50 = 10050,
                                      // which becomes 10020 when the range is 9000 to 10020.
                                      presupposeTransferPrice = (contractNum + BigDecimal(data.stringValue("deserveButNotGetIncome")))

                                      if (presupposeTransferPrice < productTransferMinPrice) {
                                          presupposeTransferPrice = productTransferMinPrice
                                      }

                                      if (presupposeTransferPrice > productTransferMaxPrice) {
                                          presupposeTransferPrice = productTransferMaxPrice
                                      }

                                      // The text must stay parsable by BigDecimal, because the
                                      // watcher and the next step parse it. A grouped form such as
                                      // 10,020.00 would be read as 0.
                                      findViewById<ClearEditText>(R.id.cetTransferPrice).setText(NumberUtil.format(presupposeTransferPrice.toPlainString(), 2, useGroup = false))

                                  }
                              }
        )
    }

    /**
     * Shared by llTransferPrice and tvPriceRegion. The sub-text restates the current minimum and
     * maximum formatted by NumberUtil.
     */
    private fun showTransferPriceTip() {
        var attrInfo = hangOnData?.jsonObject("attrName")

        if (attrInfo == null) {
            R.string.pageInitArgumentsError.toast(this)
        } else {
            AppApplication.instance.generateCiDialog(String.format(getString(R.string.transferPriceExplain),
                    attrInfo.stringValue("transferPrice"),
                    attrInfo.stringValue("holdAmount"),
                    attrInfo.stringValue("deserveIncome"),
                    attrInfo.stringValue("expectRateShort")),
                    "${NumberUtil.format(productTransferMinPrice.toPlainString())} 元 ≤ 转让价格 ≤ ${NumberUtil.format(productTransferMaxPrice.toPlainString())} 元",
                    getString(R.string.iKnow)).show(supportFragmentManager)
        }
    }

    /**
     * Runs its checks in order: delegate agreement, loaded data, then price range. It opens the
     * confirmation screen only when all three pass.
     */
    private fun onBtnNextStepClickHandler() {
       // Choosing delegation requires the protocol checkbox. Without it, an error snackbar appears
       // and nothing else happens.
       if (findViewById<RadioButton>(R.id.rbYes).isChecked && !findViewById<CheckBox>(R.id.cbAcceptDelegate).isChecked) {
           Snacky.builder().setView(findViewById(R.id.btnNextStep)).setText(R.string.mustAgreeDelegateServiceProtocol).error().show()
           return
       }

        val data = hangOnData
        if (data == null) {
            Snacky.builder().setView(findViewById(R.id.btnNextStep)).setText(R.string.pageInitArgumentsError).error().show()
            return
        }

        // Parses the field again rather than using watcher state. An empty or invalid entry
        // becomes 0, which fails the range check once a positive minimum is loaded.
        val currentInput = findViewById<ClearEditText>(R.id.cetTransferPrice).getText().trim().toString()
        var curPrice = BigDecimal(0)
        try {
            curPrice = BigDecimal(currentInput)
        } catch (e: Exception) {
            curPrice = BigDecimal(0)
        }

        if (curPrice >= productTransferMinPrice && curPrice <= productTransferMaxPrice) {
            // Because of the first check, this is true exactly when rbYes is checked.
            val isDelegate = findViewById<RadioButton>(R.id.rbYes).isChecked && findViewById<CheckBox>(R.id.cbAcceptDelegate).isChecked

            val intent = Intent(this, ConfirmHangOnlineProductForSellActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP reuses a confirmation screen already in the task and closes
            // the activities above it, instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("productCode", productCode)
            intent.putExtra("contractCode", contractCode)

            intent.putExtra("transferNumber", contractNum.toPlainString())
            intent.putExtra("transferPrice", curPrice.toPlainString())
            // productDeserve is recomputed without the range clamp, so it can differ from the
            // default price that was put in the field.
            intent.putExtra("productDeserve", (contractNum + BigDecimal(data.stringValue("deserveButNotGetIncome"))).toPlainString())
            intent.putExtra("transferCharge", data.stringValue("productTransferServiceCharge"))
            // The delegate charge is sent only when delegating; otherwise the string 0 is sent.
            intent.putExtra("delegateCharge", if (isDelegate) data.stringValue("productDelegateTransferServiceCharge") else "0")
            intent.putExtra("isDelegate", isDelegate)
            // contractRate, productRate and holdRate are whatever the watcher last stored.
            // contractRate and productRate stay 0 if no text change happened after hangOnData
            // loaded.
            intent.putExtra("contractRate", contractRate.toPlainString())
            intent.putExtra("productRate", productRate.toPlainString())
            intent.putExtra("transferInvest", contractAmount.toPlainString())
            intent.putExtra("holdDays", realHoldDays)
            intent.putExtra("holdRate", holdRate.toPlainString())
            // Same numerator as holdRate: price − invested + paid income, e.g. 10100 − 10000 + 20
            // = 120.
            intent.putExtra("holdIncome", (curPrice - contractAmount + contractPayedIncome).toPlainString())
            // The attrName labels are passed on as JSON text.
            intent.putExtra("attrName", data.jsonObjectValue("attrName").toString())

            startActivity(intent)

        } else {
            // When the price is out of range, the error snackbar includes the server's
            // transferPrice label.
            val attrInfo = data.jsonObjectValue("attrName")
            Snacky.builder().setView(findViewById(R.id.btnNextStep))
                .setText(String.format(getString(R.string.priceNotQualified), attrInfo.stringValue("transferPrice")))
                .error().show()
        }
    }

}
