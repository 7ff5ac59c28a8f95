/*
 * Shows the details of one product, looked up by the product code passed in the launching intent,
 * and lets the user open related pages or book an appointment. The name, short name and code come
 * from the intent in initData, which then starts a pull-to-refresh. That refresh posts the code to
 * "cr/getOfflineProductDetail", and generateProductData stores the first returned object in
 * `product` and fills every view from it. The stored `product` is shared by the click handlers,
 * which only work once a load has succeeded. The rate text is built by generateProductRateStr and
 * then re-styled with mixed font sizes by setRateTextView.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.ExplainTagsDialog
import com.zalvoto.zqfaeandroid.component.dialog.FloatRateDialog
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.RoundingType
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.offline_product_detail_activity.*

import java.math.BigDecimal

class OfflineProductDetailActivity : BaseActivity() {

    /**
     * Last product object loaded successfully; stays null until the first request succeeds and is
     * replaced on each refresh. Most click handlers treat null as "not loaded yet" and show an
     * error toast.
     */
    private var product: JsonObject? = null
    /**
     * Set once in initData from the intent extras; the screen closes unless all three are
     * non-empty. productCode is also sent in the request and substituted into document links.
     */
    private var productName: String = ""
    private var productShortName: String = ""
    private var productCode : String = ""

    /**
     * The order matters: the layout must exist before views are touched, and initViews registers
     * the refresh listener before initData asks srlMain to start refreshing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.offline_product_detail_activity)

        initTitle()
        initViews()
        initData()
    }

    /**
     * Only delegates; the result of the confirmation screen started with request code 1000 gets no
     * handling of its own here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initTitle() {
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        // The rate font is set here, but setRateTextView only styles text that is non-empty and
        // contains a ".", so layout text without one stays plain.
        tvRate.typeface = Typeface.createFromAsset(assets, "fonts/rate.ttf")
        setRateTextView()

        // Stays disabled until generateProductData enables it for a selling status of 0.
        btnInvestment.setEnabled(false)

        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        // The calendar card and the pay-back plan row open the same screen.
        cvCalendar.setOnClickListener { onPayBackPlanClickHandler() }

        llTags.setOnClickListener { onTagsClickHandler() }
        llFloatRate.setOnClickListener { onFloatRateClickHandler() }
        llPayBackPlan.setOnClickListener { onPayBackPlanClickHandler() }
        llProductDetail.setOnClickListener { onProductDetailClickHandler() }
        llInstruction.setOnClickListener { onInstructionClickHandler() }
        llContract.setOnClickListener { onContractClickHandler() }
        llRiskWarning.setOnClickListener { onRiskWarningClickHandler() }
        llInvestmentQuestion.setOnClickListener { onInvestmentQuestionClickHandler() }
        btnInvestment.setOnClickListener { onBtnInvestmentClickHandler() }
    }

    private fun initData() {
        // Without a logged-in user the screen closes at once, with no message and no request.
        if (AppApplication.instance.userInfo == null) {
            finish()
            return
        }

        productName = intent.getStringExtra("productName") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        productCode = intent.getStringExtra("productCode") ?: ""
        // Any missing or empty extra shows an error toast and closes the screen before a request
        // is made.
        if (productName.isEmpty() || productShortName.isEmpty() || productCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        tvTitle.text = productShortName
        // The subtitle shows the full name only when it differs from the short name used as the
        // title.
        if (productShortName == productName) {
            tvSubTitle.visibility = View.GONE
        }
        else {
            tvSubTitle.visibility = View.VISIBLE
            tvSubTitle.text = productName
        }


        // Starts the refresh chain: refresh listener, then refresh, then getData.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    /**
     * Sends {"productCode": productCode} as the JSON body.
     */
    private fun getData() {
        val params = JsonObject()
        params.addProperty("productCode", productCode)
        // The callback that receives data takes its first element as the product and ends
        // refreshing with true; the other two callbacks end it with false, so the indicator always
        // stops.
        WebRequest.post(params.toString(), "cr/getOfflineProductDetail", null, null, false, {}, {},
                { data ->
                    generateProductData(data[0].jsonObjectValue())
                    srlMain?.endRefresh(true)
                },
                { _, _ ->
                    srlMain?.endRefresh(false)
                },
                {
                    srlMain?.endRefresh(false)
                })
    }


    private fun generateProductData(product: JsonObject) {
        this.product = product

        // attrName holds the display labels for each info row; they are copied unchanged into the
        // matching Info text views.
        val attrName = product.jsonObjectValue("attrName")

        tvRateInfo.text = attrName.stringValue("expectRate")
        tvStartValueInfo.text = attrName.stringValue("startValueShort")
        tvEndValueInfo.text = attrName.stringValue("endValueShort")
        tvPayBackInfo.text = attrName.stringValue("pay")
        tvFloatRateInfo.text = attrName.stringValue("floatRate")
        tvValueTypeInfo.text = attrName.stringValue("payMethod")
        tvPayBackPlanInfo.text = attrName.stringValue("productPayPlan")
        tvProductDetailInfo.text = attrName.stringValue("productDetail")
        tvInstructionInfo.text = attrName.stringValue("productInstruction")
        tvContractInfo.text = attrName.stringValue("productContract")
        tvRiskWarningInfo.text = attrName.stringValue("riskTip")
        tvInvestmentQuestionInfo.text = attrName.stringValue("investmentQuestion")

        val isGradient = product.booleanValue("isGradient")
        // addingRate and productRate are parsed with the BigDecimal string constructor, so both
        // fields must hold numeric strings.
        tvRate.text = generateProductRateStr(BigDecimal(product.stringValue("addingRate")), BigDecimal(product.stringValue("productRate")), isGradient, product.jsonArrayValue("gradientRate"))
        // Assigning a plain String to tvRate drops earlier spans, so the sizes must be re-applied
        // after each new value.
        setRateTextView()
        tvDeadline.text = String.format(this.getString(R.string.deadlineFormatStr), product.intValue("deadline"))
        // Shown in units of 10000 (万元) with no decimals. For example, a startAmount of "50000"
        // becomes 5 and shows as "5 万元" followed by the startAmountShort label.
        val startAmount = (BigDecimal(product.stringValue("startAmount")) / BigDecimal(10000)).toPlainString()
        tvStartAmount.text = "${NumberUtil.format(startAmount, 0, RoundingType.TRUNCATE)} 万元${attrName.stringValue("startAmountShort")}"
        val sellingStatus = product.intValue("sellingStatus")
        val sellingStatusDesc = product.stringValue("sellingStatusDesc")

        // Keeps the text before the first space, so a date-time value shows only its date part.
        tvStartValue.text = product.stringValue("productValueTime").split(" ")[0]
        tvEndValue.text = product.stringValue("productEndTime").split(" ")[0]
        tvPayBack.text = String.format(this.getString(R.string.payBackInDays), product.intValue("payBackInDays"))

        // More than one period shows the dl views and hides the v views; zero or one period does
        // the reverse.
        if (product.jsonArrayValue("periods").size() > 1) {
            vStartValue.visibility = View.GONE
            dlStartValue.visibility = View.VISIBLE

            vEndValue.visibility = View.GONE
            dlEndValue.visibility = View.VISIBLE
        }
        else {
            vStartValue.visibility = View.VISIBLE
            dlStartValue.visibility = View.GONE

            vEndValue.visibility = View.VISIBLE
            dlEndValue.visibility = View.GONE
        }

        // Only a selling status of 1 counts as sold out; it changes the tag types and hides the
        // server tags below.
        val isSoldOut = sellingStatus == 1
        val productTags = product.stringValue("tags")
        val productTagViews = ArrayList<View>()
        // tags and tagsType are parallel comma lists. Tag i takes its type from tagsType[i], or 0
        // when that entry is missing or not an integer. For example, tags "A,B,C" with tagsType
        // "1,x" give types 1, 0 and 0.
        if (productTags.isNotEmpty()) {
            val productTagsType = product.stringValue("tagsType").split(",")
            productTags.split(",").forEachIndexed { index, s ->
                val tagType = if (productTagsType.size > index) {
                    try {
                        productTagsType[index].toInt()
                    } catch (e: Exception) {
                        0
                    }
                } else {
                    0
                }
                productTagViews.add(AppApplication.instance.createTag(this, s, tagType))
            }
        }

        // Sold-out products show their fixed tags with type -1
        llTagsContainer.removeAllViews()
        // Fixed tags are added in a set order: fresh, then transfer, then the purchase limit, then
        // the server tags.
        val isFresh = product.booleanValue("isFresh")
        if (isFresh) {
            llTagsContainer.addView(AppApplication.instance.createTag(this, this.getString(R.string.freshTagStr), if (isSoldOut) -1 else 0))
        }
        val isTransfer = product.booleanValue("isTransfer")
        if (isTransfer) {
            llTagsContainer.addView(AppApplication.instance.createTag(this, getString(R.string.transferTagStr), if (isSoldOut) -1 else 1))
        }
        // The limit tag appears only when the product is not sold out and the limit is below
        // issuanceAmount. Its amount is shown in units of 10000, so a limit of 200000 shows as 20.
        val purchaseLimitation = BigDecimal(product.stringValue("purchaseLimitation"))
        if (!isSoldOut && purchaseLimitation < BigDecimal(product.stringValue("issuanceAmount"))) {
            llTagsContainer.addView(AppApplication.instance.createTag(this, String.format(this.getString(R.string.purchaseLimitTagFormatStr), NumberUtil.format((purchaseLimitation / BigDecimal(10000)).toPlainString(), 0)), 2))
        }
        // When the product is sold out, the server-supplied tags are built but never added.
        if (!isSoldOut) {
            productTagViews.forEach {
                llTagsContainer.addView(it)
            }
        }

        // The divider shows only when both the tags row and the float-rate row are visible. The
        // card shows when either one is, so both rows must be set before these two lines.
        llTags.visibility = if (llTagsContainer.childCount > 0) View.VISIBLE else View.GONE
        llFloatRate.visibility = if (isGradient) View.VISIBLE else View.GONE
        dlTagsAndFloatDividor.visibility = if (llTags.visibility != View.GONE && llFloatRate.visibility != View.GONE) View.VISIBLE else View.GONE
        cvTagsAndGradientRate.visibility = if (llTags.visibility != View.GONE || llFloatRate.visibility != View.GONE) View.VISIBLE else View.GONE

        tvValueType.text = product.stringValue("payMethod")
        tvProductCode.text = product.stringValue("productCode")

        // Status 0 shows the appointment label and is the only status that enables the button; any
        // other status shows the server's own description.
        if (sellingStatus == 0) {
            btnInvestment.setText(this.getString(R.string.rightNowAppointment))
        }
        else {
            btnInvestment.setText(sellingStatusDesc)
        }

        btnInvestment.isEnabled = sellingStatus == 0
    }


    /**
     * Returns the text for tvRate. When the product is not gradient or has no gradient entries,
     * the result is a single rate: with a rate of 7 and an adding rate of 1, the base is 6 and the
     * text is the formatted 6, then " +", the formatted 1 and "%". Otherwise it returns a range.
     */
    private fun generateProductRateStr(addingRate: BigDecimal, rate: BigDecimal, isGradient: Boolean, gradientRate: JsonArray): String {
        val productRate = rate - addingRate
        if (!isGradient || gradientRate.size() <= 0) {
            val unitStr = if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"
            return "${NumberUtil.formatRate(productRate.toPlainString())}$unitStr"
        }

        // Every gradient entry's "gradientRate" field is parsed. The list is non-empty here, so
        // the 0 fallbacks for max and min are not reached.
        val rates = gradientRate.mapTo(ArrayList<BigDecimal>()) {
            val rateObj = it.jsonObjectValue()
            BigDecimal(rateObj.stringValue("gradientRate"))
        }
        val maxRate = (rates.max() ?: BigDecimal(0)) - addingRate
        val minRate = (rates.min() ?: BigDecimal(0)) - addingRate

        // The range is widened to include the product's own rate
        val (from, to) = when {
            // For example, with a product rate of 5 and gradient bounds of 5.5 to 7 (after
            // subtracting the adding rate), the range becomes 5 to 7.
            productRate < minRate -> Pair(productRate, maxRate)
            productRate > maxRate -> Pair(minRate, productRate)
            else -> Pair(minRate, maxRate)
        }

        // With a positive adding rate the text reads "from +a% ~ to +a%"; without one it reads
        // "from% ~ to%". The "~" and "+" are what setRateTextView later searches for.
        val symbol = if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "
        val unitStr = if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"
        val formatStr = "${NumberUtil.formatRate(from.toPlainString())}$symbol${NumberUtil.formatRate(to.toPlainString())}$unitStr"
        return formatStr
    }

    // Integer parts of the rate are shown large, decimals smaller, "~" and "+" smallest
    private fun setRateTextView() {
        // Sizes are in dip, because the second argument of AbsoluteSizeSpan is true. The integer
        // part before the first "." is always set to 58.
        val rateStr = tvRate.text.trim().toString()
        if (rateStr.isEmpty()) {
            return
        }

        val point = rateStr.indexOf(".", 0)
        // Text with no decimal point is left fully unstyled.
        if (point == -1) {
            return
        }

        val spanRateStr = SpannableString(rateStr)
        spanRateStr.setSpan(AbsoluteSizeSpan(58, true), 0, point, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Single-rate text: everything from the first "." to the end is set to 34, including any "
        // +a%". The return skips the smaller "+" styling below.
        val symbol = rateStr.indexOf("~", 0)
        if (symbol == -1) {
            spanRateStr.setSpan(AbsoluteSizeSpan(34, true), point, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvRate.text = spanRateStr
            return
        }

        // The first number's decimals, plus any " +a% " before the "~", are set to 34.
        spanRateStr.setSpan(AbsoluteSizeSpan(34, true), point, symbol, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The second decimal point is searched from the "~" onward. Without one, everything after
        // the "~" is set to 34.
        val lastPoint = rateStr.indexOf(".", symbol)
        if (lastPoint == -1) {
            spanRateStr.setSpan(AbsoluteSizeSpan(34, true), symbol, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvRate.text = spanRateStr
            return
        }

        // For "5.00% ~ 7.00%": point is 1, symbol is 6 and lastPoint is 9. "5" gets 58, ".00% "
        // gets 34, "~" gets 23, " 7" gets 58 and ".00%" gets 34.
        spanRateStr.setSpan(AbsoluteSizeSpan(23, true), symbol, symbol + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanRateStr.setSpan(AbsoluteSizeSpan(58, true), symbol + 1, lastPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanRateStr.setSpan(AbsoluteSizeSpan(34, true), lastPoint, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Range text with an adding rate has two "+" signs. The first and, if it differs, the last
        // are shrunk to 23, overriding the 34 set above.
        val signPoint = rateStr.indexOf("+", 0)
        if (signPoint != -1) {
            spanRateStr.setSpan(AbsoluteSizeSpan(23, true), signPoint, signPoint + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val speciallySignPoint = rateStr.lastIndexOf("+")
            if (speciallySignPoint != -1 && speciallySignPoint != signPoint) {
                spanRateStr.setSpan(AbsoluteSizeSpan(23, true), speciallySignPoint, speciallySignPoint + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tvRate.text = spanRateStr
    }

    /**
     * The title is sent as both the page title and the description, and sharing is turned off.
     */
    private fun startWebPage(title : String, url : String) {
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)
        startActivity(intent)
    }

    /**
     * Checks run in order: debounce, then login (which opens the login flow), then a loaded
     * product.
     */
    private fun onPayBackPlanClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val attrName = product.jsonObjectValue("attrName")
        val intent = Intent(this, ProductPayBackPlanActivity::class.java)
        intent.putExtra("titleStr", attrName.stringValue("productPayPlan"))
        intent.putExtra("subTitleStr", productCode)
        intent.putExtra("payMethodName", attrName.stringValue("payMethod"))
        intent.putExtra("payMethod", product.stringValue("payMethod"))
        intent.putExtra("payBackName", attrName.stringValue("pay"))
        intent.putExtra("payBackInDays", product.intValue("payBackInDays"))
        // Periods are passed as a JSON string. The plan opens with no past periods counted and
        // with the pay method visible.
        intent.putExtra("periods", product.jsonArrayValue("periods").toString())
        intent.putExtra("pastPeriodsCount", 0)
        intent.putExtra("showPayMethod", true)
        startActivity(intent)
    }

    /**
     * Needs no login, only a loaded product.
     */
    private fun onTagsClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val dialog = ExplainTagsDialog()
        val args = Bundle()
        // isSoldOut and isLimit are worked out with the same rules as in generateProductData, so
        // the dialog explains exactly the tags on screen.
        val isSoldOut = product.intValue("sellingStatus") == 1
        val purchaseLimitation = BigDecimal(product.stringValue("purchaseLimitation"))
        args.putBoolean("showFreshTag", product.booleanValue("isFresh"))
        args.putBoolean("showTransferTag", product.booleanValue("isTransfer"))
        args.putBoolean("isSoldOut", isSoldOut)
        args.putBoolean("isLimit", !isSoldOut && purchaseLimitation < BigDecimal(product.stringValue("issuanceAmount")))
        args.putString("limitAmount", purchaseLimitation.toPlainString())
        args.putString("productTags", product.stringValue("tags"))
        args.putString("tagsType", product.stringValue("tagsType"))
        args.putString("tagsExplain", product.stringValue("tagsExplain"))
        dialog.arguments = args

        // The dialog's "see detail" data is forwarded to WebKitActivity using the same extra keys
        // that startWebPage uses.
        dialog.setOnKeyListener(object : ExplainTagsDialog.SimpleKeyListener() {
            override fun onSeeDetailClickHandler(data: Bundle) {
                val intent = Intent(this@OfflineProductDetailActivity, WebKitActivity::class.java)
                intent.putExtra("url", data.getString("url", ""))
                intent.putExtra("titleStr", data.getString("titleStr", ""))
                intent.putExtra("desc", data.getString("desc", ""))
                intent.putExtra("share", data.getBoolean("share", false))
                startActivity(intent)
            }
        })

        dialog.show(supportFragmentManager)
    }

    /**
     * Needs no login; the dialog gets the raw rate and amount strings and parses them itself.
     */
    private fun onFloatRateClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val dialog = FloatRateDialog()
        val args = Bundle()
        args.putString("productRate", product.stringValue("productRate"))
        args.putString("startAmount", product.stringValue("startAmount"))
        args.putString("issuanceAmount", product.stringValue("issuanceAmount"))
        args.putString("addingRate", product.stringValue("addingRate"))
        args.putString("gradientRate", product.jsonArrayValue("gradientRate").toString())
        args.putString("attrName", product.jsonObjectValue("attrName").toString())

        dialog.arguments = args
        dialog.show(supportFragmentManager)
    }

    private fun onProductDetailClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // The link comes from linkFiles.detail. An empty link asks the user to look on the
        // official page instead.
        val detailUrl = product.jsonObjectValue("linkFiles").stringValue("detail")
        if (detailUrl.isEmpty()) {
            R.string.pleaseGotoOfficialPageFindFiles.toast(this)
            return
        }

        var url = detailUrl
        // Every "%s" in the link is replaced with productCode, so one template can serve every
        // product.
        if (detailUrl.contains("%s")) {
            url = detailUrl.replace("%s", productCode)
        }

        val title = product.jsonObjectValue("attrName").stringValue("productDetail")
        startWebPage(title, url)
    }

    private fun onInstructionClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // Same flow as the detail page, but using linkFiles.instruction and the productInstruction
        // label.
        val instructionUrl = product.jsonObjectValue("linkFiles").stringValue("instruction")
        if (instructionUrl.isEmpty()) {
            R.string.pleaseGotoOfficialPageFindFiles.toast(this)
            return
        }

        var url = instructionUrl
        if (instructionUrl.contains("%s")) {
            url = instructionUrl.replace("%s", productCode)
        }

        val title = product.jsonObjectValue("attrName").stringValue("productInstruction")
        startWebPage(title, url)
    }

    private fun onContractClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // Same flow again, using linkFiles.contract and the productContract label.
        val contractUrl = product.jsonObjectValue("linkFiles").stringValue("contract")
        if (contractUrl.isEmpty()) {
            R.string.pleaseGotoOfficialPageFindFiles.toast(this)
            return
        }

        var url = contractUrl
        if (contractUrl.contains("%s")) {
            url = contractUrl.replace("%s", productCode)
        }

        val title = product.jsonObjectValue("attrName").stringValue("productContract")
        startWebPage(title, url)
    }

    private fun onRiskWarningClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        val product = this.product
        // Login is required but a loaded product is not. Before the first load, the title falls
        // back to the riskTipBook string and the fixed page still opens.
        val title = product?.jsonObjectValue("attrName")?.stringValue("riskTip") ?: getString(R.string.riskTipBook)
        val url = "https://mobile.example/products/normal/warning/RiskWarningTips.html"
        startWebPage(title, url)
    }

    private fun onInvestmentQuestionClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // Needs neither login nor a loaded product; the title falls back to a resource string when
        // product is null.
        val product = this.product
        val title = product?.jsonObjectValue("attrName")?.stringValue("investmentQuestion")
                ?: getString(R.string.investmentCommonQuestion)
        val url = "https://mobile.example/instruction/InvestmentCommonQuestions.html"
        startWebPage(title, url)
    }

    private fun onBtnInvestmentClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // Unlike the document handlers, this one checks the product before login.
        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        // Accepted ages are 18 to 70 inclusive. A missing age becomes 0 and is rejected, with an
        // error snackbar anchored to the button.
        val userAge = AppApplication.instance.userInfo?.getUserAge() ?: 0
        if (userAge > 70 || userAge < 18) {
            Snacky.builder().setView(btnInvestment).setText(R.string.ageNotQualifiedAppointmentProducts).error().show()
            return
        }

        // The confirmation screen receives the whole product as a JSON string plus the three
        // intent values. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen in the
        // task.
        val intent = Intent(this, ConfirmAppointmentOfflineProductActivity::class.java)
        intent.putExtra("product", product.toString())
        intent.putExtra("productCode", productCode)
        intent.putExtra("productShortName", productShortName)
        intent.putExtra("productName", productName)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, 1000)
    }
}
