/*
 * Shows the detail page for one product, whose identity arrives as Intent extras, and lets the
 * user open related pages or start a purchase. On creation it checks the user state and reads the
 * extras, then starts a pull-to-refresh that posts the product code to
 * "cr/getOnlineProductDetail". generateProductData stores the returned JsonObject in product and
 * fills the labels, rate text, sales progress, tags and buy button. Every click handler reads that
 * stored product, so each one guards against a load that has not yet succeeded. A purchase that
 * returns with result 1000 triggers a reload.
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
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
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
import kotlinx.android.synthetic.main.product_detail_activity.*
import java.math.BigDecimal

class ProductDetailActivity : BaseActivity() {

    /**
     * Holds the last product loaded by the server. It stays null until the first successful
     * refresh, and handlers that need it show pageArgumentsError while it is null.
     */
    private var product: JsonObject? = null
    /**
     * productName, productShortName and productCode are copied from the Intent in initData. All
     * three must be non-empty or the page closes, and they are forwarded unchanged to the screens
     * opened from here.
     */
    private var productName: String = ""
    private var productShortName: String = ""
    private var productCode: String = ""

    /**
     * initViews must run before initData, because initData starts the refresh whose listener is
     * registered in initViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_detail_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Request code 1000 is the one used when ConfirmBuyOnlineProductActivity is started, so a
     * matching result of 1000 from that screen reloads the product, for example to show the new
     * remaining amount.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 &&
            resultCode == 1000) {
            srlMain?.codeBeginRefreshing()
        }
    }

    private fun initTitle() {

        itvLeft.setOnClickListener {
            finish()
        }

    }

    private fun initViews() {

        // setRateTextView runs here on whatever text the layout gives tvRate. It returns early
        // when that text is empty or has no dot.
        tvRate.typeface = Typeface.createFromAsset(assets, "fonts/rate.ttf")
        setRateTextView()
        // Stays disabled until generateProductData enables it for sellingStatus -1 or 0.
        btnInvestment.isEnabled = false

        // Every refresh, both pulled by the user and started in code, goes through refresh() and
        // so through getData().
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {

            override fun refreshing(head: View, content: View) {
                refresh()
            }

        })

        // The collect area and the calendar card reuse the investment record and payback plan
        // handlers, so each of those pages has two entry points.
        llCollect.setOnClickListener {
            onInvestmentRecordClickHandler()
        }
        cvCalendar.setOnClickListener {
            onPayBackPlanClickHandler()
        }
        llTags.setOnClickListener {
            onTagsClickHandler()
        }
        llFloatRate.setOnClickListener {
            onFloatRateClickHandler()
        }
        llPayBackPlan.setOnClickListener {
            onPayBackPlanClickHandler()
        }
        llInvestmentRecord.setOnClickListener {
            onInvestmentRecordClickHandler()
        }
        llProductDetail.setOnClickListener {
            onProductDetailClickHandler()
        }
        llInstruction.setOnClickListener {
            onInstructionClickHandler()
        }
        llContract.setOnClickListener {
            onContractClickHandler()
        }
        llRiskWarning.setOnClickListener {
            onRiskWarningClickHandler()
        }
        llInvestmentQuestion.setOnClickListener {
            onInvestmentQuestionClickHandler()
        }

        btnInvestment.setOnClickListener {
            onBtnInvestmentClickHandler()
        }

    }

    /**
     * A null result from the user check and a false result both close the page at once, before any
     * extras are read.
     */
    private fun initData() {
        // 检查用户状态
        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), false) ?: run {
            finish()
            return
        }
        if (!userCheckResult) {
            finish()
            return
        }

        // 获取参数
        productName = intent.getStringExtra("productName") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        productCode = intent.getStringExtra("productCode") ?: ""

        // All three extras are required; a missing one is replaced by "" above and caught here.
        if (productName.isEmpty() || productShortName.isEmpty() || productCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        tvTitle?.text = productShortName
        // The subtitle is shown only when the full name differs from the short name, so identical
        // names are not shown twice.
        if (productShortName.compareTo(productName) == 0) {
            tvSubTitle?.visibility = View.GONE
        } else {
            tvSubTitle?.visibility = View.VISIBLE
            tvSubTitle?.text = productName
        }

        // Starts the first load. From here on, data arrives only through the refresh listener.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    /**
     * The success callback treats the first element of the response array as the product. The
     * other two callbacks end the refresh with false, which leaves the fields from any earlier
     * load in place.
     */
    private fun getData() {
        WebRequest.post(JsonObject().apply { addProperty("productCode", productCode) }.toString(),
            "cr/getOnlineProductDetail", null, null, false, {}, {}, { data ->
                generateProductData(data[0].jsonObjectValue())
                srlMain?.endRefresh(true)
            }, { _, _ ->
                srlMain?.endRefresh(false)
            }, {
                srlMain?.endRefresh(false)
            })
    }

    /**
     * Rebuilds the whole page from one product object and is run again on every refresh. Display
     * labels come from the attrName sub-object, and values come from the product itself.
     */
    private fun generateProductData(product: JsonObject) {
        this.product = product

        // 属性名称
        val attrNameJsonObject = product.jsonObjectValue("attrName")

        // 标题
        tvRateInfo.text = attrNameJsonObject.stringValue("expectRate")
        tvLeftCanBuyInfo.text = "${attrNameJsonObject.stringValue("leftAmount")}："
        tvStartValueInfo.text = attrNameJsonObject.stringValue("startValueShort")
        tvEndValueInfo.text = attrNameJsonObject.stringValue("endValueShort")
        tvPayBackInfo.text = attrNameJsonObject.stringValue("pay")
        tvFloatRateInfo.text = attrNameJsonObject.stringValue("floatRate")
        tvValueTypeInfo.text = attrNameJsonObject.stringValue("payMethod")
        tvPayBackPlanInfo.text = attrNameJsonObject.stringValue("productPayPlan")
        tvInvestmentRecordInfo.text = attrNameJsonObject.stringValue("investmentRecord")
        tvProductDetailInfo.text = attrNameJsonObject.stringValue("productDetail")
        tvInstructionInfo.text = attrNameJsonObject.stringValue("productInstruction")
        tvContractInfo.text = attrNameJsonObject.stringValue("productContract")
        tvRiskWarningInfo.text = attrNameJsonObject.stringValue("riskTip")
        tvInvestmentQuestionInfo.text = attrNameJsonObject.stringValue("investmentQuestion")

        // 是否存在浮动利率
        val isGradient = product.booleanValue("isGradient")

        // 产品利率
        tvRate.text = generateProductRateStr(BigDecimal(product.stringValue("addingRate")), BigDecimal(product.stringValue("productRate")), isGradient, product.jsonArrayValue("gradientRate"))
        // Must run after tvRate.text is set, because it sizes the digits by reading the text back.
        setRateTextView()

        // 产品期限， 开始金额
        tvDeadline.text = String.format(getString(R.string.deadlineFormatStr), product.intValue("deadline"))
        // startAmount is divided by 10000 and truncated to 0 decimals. For example, "50000"
        // becomes "5", followed by 万元 and the startAmountShort label.
        tvStartAmount.text = "${NumberUtil.format((BigDecimal(product.stringValue("startAmount")) / BigDecimal(10000)).toPlainString(), 0, RoundingType.TRUNCATE)} 万元${attrNameJsonObject.stringValue("startAmountShort")}"

        // 产品销售进度
        val sellingStatus = product.intValue("sellingStatus") // 销售状态
        val sellingStatusDesc = product.stringValue("sellingStatusDesc") // 销售状态说明
        // The sold fraction is (issuanceAmount − buyRemainAmount) / issuanceAmount. For example,
        // 1,000,000 issued with 250,000 left gives 0.75.
        val progress: BigDecimal =
            if (sellingStatus == 1) BigDecimal(1) // 已经售完, 进度100%
            else ((BigDecimal(product.stringValue("issuanceAmount")) - BigDecimal(product.stringValue("buyRemainAmount"))) / BigDecimal(product.stringValue("issuanceAmount")))
        // Shows collectOver when the product is sold out or the computed progress is exactly 1.
        // Otherwise it shows progress × 100 with 0 decimals and no grouping, for example 75.
        tvCollect.text = if (sellingStatus == 1 || progress == BigDecimal(1)) {
            getString(R.string.collectOver)
        } else {
            String.format(getString(R.string.collectProgress), NumberUtil.format((progress * BigDecimal(100)).toPlainString(), 0, useGroup = false))
        }
        // The bar value is progress scaled to the bar's max, posted to the view's queue. For
        // example, 0.75 with max 100 gives 75. The cast to Int drops any fraction.
        pbCollect.post {
            pbCollect.progress = (progress * BigDecimal(pbCollect.max)).toInt()
        }
        // A sold-out product shows a fixed zero amount instead of buyRemainAmount.
        tvLeftCanBuy.text = if (sellingStatus == 1)
            getString(R.string.moneyZeroUnitStr)
        else
            String.format(getString(R.string.moneyFormatStr), NumberUtil.format(product.stringValue("buyRemainAmount")))
        // Only the text before the first space is kept for both value dates, so any time part
        // after a space is dropped.
        tvStartValue.text = product.stringValue("productValueTime").split(" ")[0]
        tvEndValue.text = product.stringValue("productEndTime").split(" ")[0]

        // 还款描述文字
        tvPayBack.text = String.format(getString(R.string.payBackInDays), product.intValue("payBackInDays"))

        // With more than one period, the dl views replace the v views for both the start and end
        // rows.
        if (product.jsonArrayValue("periods").size() > 1) {
            vStartValue.visibility = View.GONE
            dlStartValue.visibility = View.VISIBLE
            vEndValue.visibility = View.GONE
            dlEndValue.visibility = View.VISIBLE
        } else {
            vStartValue.visibility = View.VISIBLE
            dlStartValue.visibility = View.GONE
            vEndValue.visibility = View.VISIBLE
            dlEndValue.visibility = View.GONE
        }

        // 是否已售完
        val soldOut = if (sellingStatus == 1) true else false

        // 产品标签
        val tagsStr = product.stringValue("tags")
        // Product tags are built here but added to the container only later, after the fresh,
        // transfer and limit tags, and only when the product is not sold out.
        val tags = ArrayList<View>()
        if (tagsStr.isNotEmpty()) {
            val tagTypes = product.stringValue("tagsType").split(",")
            tagsStr.split(",").forEachIndexed { i, tagName ->
                val tagType = if (tagTypes.size > i) {
                    try {
                        tagTypes[i].toInt()
                    } catch (t: Exception) {
                        0
                    }
                } else {
                    0
                }

                tags += AppApplication.instance.createTag(this, tagName, tagType)
            }
        }

        // Clearing the container first keeps a refresh from adding a second copy of every tag.
        llTagsContainer.removeAllViews()

        // 新产品
        if (product.booleanValue("isFresh")) {
            // The fresh and transfer tags stay visible on a sold-out product, but they are created
            // with type −1 instead of 0 or 1.
            llTagsContainer.addView(AppApplication.instance.createTag(this, getString(R.string.freshTagStr), if (soldOut) -1 else 0))
        }

        // 可转让
        if (product.booleanValue("isTransfer")) {
            llTagsContainer.addView(AppApplication.instance.createTag(this, getString(R.string.transferTagStr), if (soldOut) -1 else 1))
        }

        // 限购
        val purchaseLimit = BigDecimal(product.stringValue("purchaseLimitation"))
        // The limit tag appears only when the product is not sold out and the per-user limit is
        // below the issued amount. The limit is shown divided by 10000 with 0 decimals.
        if (!soldOut && purchaseLimit < BigDecimal(product.stringValue("issuanceAmount"))) {
            llTagsContainer.addView(AppApplication.instance.createTag(this, String.format(getString(R.string.purchaseLimitTagFormatStr), NumberUtil.format((purchaseLimit / BigDecimal(10000)).toPlainString(), 0)), 2))
        }

        if (!soldOut) {
            for (tag in tags) {
                llTagsContainer.addView(tag)
            }
        }

        llTags.visibility = if (llTagsContainer.childCount > 0) View.VISIBLE else View.GONE
        llFloatRate.visibility = if (isGradient) View.VISIBLE else View.GONE

        // The divider is visible only when both the tags row and the float-rate row are visible.
        dlTagsAndFloatDividor.visibility = if (llTags.visibility == View.GONE) View.GONE else if (llFloatRate.visibility == View.GONE) View.GONE else View.VISIBLE
        // The card that holds both rows is visible when at least one of them is visible, and is
        // hidden only when both are gone.
        cvTagsAndGradientRate.visibility = if (llTags.visibility == View.GONE) (if (llFloatRate.visibility == View.GONE) View.GONE else View.VISIBLE) else View.VISIBLE

        // 付款方式
        tvValueType.text = product.stringValue("payMethod")

        // 产品编号
        tvProductCode.text = product.stringValue("productCode")

        // 投资
        if (sellingStatus == 0) {
            btnInvestment.setText(String.format(getString(R.string.rightNowFormatStr), attrNameJsonObject.stringValue("investment")))
        } else {
            btnInvestment.setText(sellingStatusDesc)
        }
        // Only sellingStatus −1 and 0 enable the button, but only 0 gets the investment label.
        // Other statuses show sellingStatusDesc on a disabled button.
        btnInvestment.isEnabled = if (sellingStatus == -1 || sellingStatus == 0) true else false

        // 验证是否为预约产品，如果是预约产品，需要校验用户是否为预约用户
        if (product.intValue("productType") == 4 && !checkSpecialProduct(product.jsonObjectValue("appointmentTag"))) {
            // Product type 4 is checked against the user's tags from checkSpecialProduct. When the
            // check fails, the dialog's confirm button closes this page, so the user cannot stay
            // on a product they may not buy.
            val dialog = AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyAppointmentProduct),
                getString(R.string.pleaseForgiveUs),
                getString(R.string.iKnow),
                null,
                false,
                object : CenterInfoDialog.SimpleKeyListener() {

                    override fun onConfirmButton() {
                        finish()
                    }

                })
            dialog.show(supportFragmentManager)
        }
    }

    /**
     * Builds the rate text with the extra rate split off. The base value is productRate minus
     * addingRate, and addingRate is appended as " +x%" when it is above zero.
     */
    private fun generateProductRateStr(addingRate: BigDecimal, productRate: BigDecimal, isGradient: Boolean, gradientRate: JsonArray): String {
        val pRate: BigDecimal = productRate - addingRate
        val hasAddingRate: Boolean = addingRate > BigDecimal(0)

        // In gradient mode the range spans the lowest to the highest gradient rate, each minus
        // addingRate, and it is widened to include the base rate when that falls outside. For
        // example, gradients 7 and 9 with addingRate 1 and productRate 6.5 give a base of 5.5,
        // below the minimum of 6, so the range is 5.5 to 8.
        if (isGradient && gradientRate.size() > 0) {
            val rates = gradientRate.map { g -> BigDecimal(g.jsonObjectValue().stringValue("gradientRate")) }
            val maxRate: BigDecimal = (rates.max() ?: BigDecimal(0)) - addingRate
            val minRate: BigDecimal = (rates.min() ?: BigDecimal(0)) - addingRate

            val startRate: BigDecimal
            val endRate: BigDecimal

            if (pRate < minRate) {
                startRate = pRate
                endRate = maxRate
            } else if (pRate > maxRate) {
                startRate = minRate
                endRate = pRate
            } else {
                startRate = minRate
                endRate = maxRate
            }

            // Each end of the range carries its own " +x%" suffix. The left suffix also holds the
            // " ~ " separator, giving "start +a% ~ end +a%", or "start% ~ end%" when addingRate is
            // zero.
            val ext = if (hasAddingRate) {
                " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ "
            } else {
                "% ~ "
            }

            val end = if (hasAddingRate) {
                " +${NumberUtil.formatRate(addingRate.toPlainString())}%"
            } else {
                "%"
            }
            return "${NumberUtil.formatRate(startRate.toPlainString())}$ext${NumberUtil.formatRate(endRate.toPlainString())}$end"

        } else {

            // A single rate is "base +a%", or "base%" when addingRate is zero. For example, with
            // formatRate giving "8.00" and "0.50", the text is "8.00 +0.50%".
            val end = if (hasAddingRate) {
                " +${NumberUtil.formatRate(addingRate.toPlainString())}%"
            } else {
                "%"
            }

            return "${NumberUtil.formatRate(pRate.toPlainString())}$end"
        }
    }

    /**
     * Re-styles the rate text in place: integer digits at 58 dp, decimals at 34 dp, and the tilde
     * at 23 dp. For example, "8.00%" becomes "8" at 58 dp and ".00%" at 34 dp. Text that is empty
     * or has no dot is left unstyled.
     */
    private fun setRateTextView() {

        tvRate.run {

            val rateStr = text.trim().toString()
            if (rateStr.isEmpty()) {
                return@run
            }

            // Only the first dot is used to end the first integer part, so the first number is
            // assumed to contain a decimal point.
            val integerSeparatorIndex = rateStr.indexOf(".")

            if (integerSeparatorIndex == -1) {
                return@run
            }

            val ssb = SpannableString(rateStr)

            // 第一个整数部分
            ssb.setSpan(
                AbsoluteSizeSpan(58, true),
                0,
                integerSeparatorIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Without a tilde there is one value, and everything from the dot to the end is sized
            // as decimals, including any "+" suffix.
            val wavyIndex = rateStr.indexOf("~")
            if (wavyIndex == -1) {
                // 小数部分
                ssb.setSpan(
                    AbsoluteSizeSpan(34, true),
                    integerSeparatorIndex,
                    rateStr.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                text = ssb
                return@run
            }

            // 小数部分(~号左边)
            ssb.setSpan(
                AbsoluteSizeSpan(34, true),
                integerSeparatorIndex,
                wavyIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The search for the second dot starts at the tilde, so it finds the decimal point of
            // the upper rate. When there is none, the whole right side is sized at 34 dp and no
            // plus sign is shrunk.
            val secondIntegerSeparatorIndex = rateStr.indexOf(".", wavyIndex)
            if (secondIntegerSeparatorIndex == -1) {
                // 第二个整数部分(~号右边)
                ssb.setSpan(
                    AbsoluteSizeSpan(34, true),
                    wavyIndex,
                    rateStr.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                text = ssb
                return@run
            }

            // ~ 号
            ssb.setSpan(
                AbsoluteSizeSpan(23, true),
                wavyIndex,
                wavyIndex + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 第二个整数部分(~号右边)
            ssb.setSpan(
                AbsoluteSizeSpan(58, true),
                wavyIndex + 1,
                secondIntegerSeparatorIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 小数部分
            ssb.setSpan(
                AbsoluteSizeSpan(34, true),
                secondIntegerSeparatorIndex,
                rateStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Plus signs are shrunk to 23 dp only on the full range path. They get spans of their
            // own on top of the 34 dp decimal spans that already cover them.
            val firstPlusIndex = rateStr.indexOf("+")

            if (firstPlusIndex != -1) {

                // 左侧+
                ssb.setSpan(
                    AbsoluteSizeSpan(23, true),
                    firstPlusIndex,
                    firstPlusIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val lastPlusIndex = rateStr.lastIndexOf("+")
                if (lastPlusIndex != -1 && lastPlusIndex != firstPlusIndex) {

                    // 右侧+
                    ssb.setSpan(
                        AbsoluteSizeSpan(23, true),
                        lastPlusIndex,
                        lastPlusIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

            }

            text = ssb
        }
    }

    /**
     * Decides whether the current user may buy a restricted product. The "t" list matches the
     * account and takes precedence. Otherwise the "s" list matches the user's "s" tag, and when
     * "f" is also set, the user's "f" tag must match too. Otherwise "f" alone is checked. A
     * logged-out user always gets false.
     */
    private fun checkSpecialProduct(appointmentTag : JsonObject) : Boolean {
        val currentUser = AppApplication.instance.userInfo
        if (currentUser != null) {
            val fTagStr = appointmentTag.stringValue("f")
            val gTagStr = appointmentTag.stringValue("s")
            val hTagStr = appointmentTag.stringValue("t")

            val fTagList = fTagStr.split(",")
            val gTagList = gTagStr.split(",")
            val hTagList = hTagStr.split(",")

            val userFTag = currentUser.userTag.stringValue("f")
            val userGTag = currentUser.userTag.stringValue("s")
            val userAccount = currentUser.account

            // A non-empty "t" list decides alone: for example, t "a1,a2" with account "a3" returns
            // false even when the "f" and "s" tags would match.
            if (hTagStr.isNotEmpty()){
                if (hTagList.contains(userAccount)){
                    return true
                }
            }else if (gTagStr.isNotEmpty()){
                if (fTagStr.isNotEmpty()){
                    if (fTagList.contains(userFTag) && gTagList.contains(userGTag)){
                        return true
                    }
                }else{
                    if (gTagList.contains(userGTag)){
                        return true
                    }
                }
            }else if (fTagStr.isNotEmpty()){
                if (fTagList.contains(userFTag)){
                    return true
                }
            }
        }
        return false
    }

    /**
     * The title is passed as both titleStr and desc, and sharing is always turned off for these
     * pages.
     */
    private fun startWebPage(title: String, url: String) {
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)
        startActivity(intent)
    }

    /**
     * Each handler first drops fast repeated taps. A null user check opens the login flow, and a
     * false one just returns.
     */
    private fun onInvestmentRecordClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            // The product must already be loaded, because the title and issuanceAmount passed on
            // come from it.
            R.string.pageArgumentsError.toast(this)
            return
        }
        // 属性名称
        val attrNameJsonObject = product.jsonObjectValue("attrName")

        // 投资记录
        val intent = Intent(this, InvestmentRecordActivity::class.java)
        intent.putExtra("productCode", productCode)
        intent.putExtra("productShortName", productShortName)
        intent.putExtra("titleStr", attrNameJsonObject.stringValue("investmentRecord"))
        intent.putExtra("investmentRecordName", attrNameJsonObject.stringValue("investmentRecord"))
        intent.putExtra("issuanceAmount", product.stringValue("issuanceAmount"))
        startActivity(intent)
    }

    /**
     * The payback plan screen is given the periods array as JSON text, and pastPeriodsCount is
     * fixed at 0.
     */
    private fun onPayBackPlanClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }
        // 属性名称
        val attrNameJsonObject = product.jsonObjectValue("attrName")

        // 产品回款计划
        val intent = Intent(
            this,
            ProductPayBackPlanActivity::class.java
        )
        intent.putExtra("titleStr", attrNameJsonObject.stringValue("productPayPlan"))
        intent.putExtra("subTitleStr", productCode)
        intent.putExtra("payMethodName", attrNameJsonObject.stringValue("payMethod"))
        intent.putExtra("payMethod", product.stringValue("payMethod"))
        intent.putExtra("payBackName", attrNameJsonObject.stringValue("pay"))
        intent.putExtra("payBackInDays", product.intValue("payBackInDays"))
        intent.putExtra("periods", product.jsonArrayValue("periods").toString())
        intent.putExtra("pastPeriodsCount", 0)
        intent.putExtra("showPayMethod", true)

        startActivity(intent)
    }

    /**
     * Needs no user check, only a loaded product. The dialog gets the same sold-out and limit
     * rules that generateProductData uses to build the tag row.
     */
    private fun onTagsClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val dialog = ExplainTagsDialog()
        val args = Bundle()
        val soldOut = if (product.intValue("sellingStatus") == 1) true else false
        val purchaseLimit = BigDecimal(product.stringValue("purchaseLimitation"))

        args.putBoolean("showFreshTag", product.booleanValue("isFresh"))
        args.putBoolean("showTransferTag", product.booleanValue("isTransfer"))
        args.putBoolean("isSoldOut", soldOut)
        // Uses the same condition as the limit tag on the page, so the dialog and the tag row
        // agree.
        args.putBoolean("isLimit", !soldOut && purchaseLimit < BigDecimal(product.stringValue("issuanceAmount")))
        args.putString("limitAmount", purchaseLimit.toPlainString())
        args.putString("productTags", product.stringValue("tags"))
        args.putString("tagsType", product.stringValue("tagsType"))
        args.putString("tagsExplain", product.stringValue("tagsExplain"))

        dialog.arguments = args

        // 设置事件监听器
        dialog.setOnKeyListener(object : ExplainTagsDialog.SimpleKeyListener() {

            override fun onSeeDetailClickHandler(data: Bundle) {
                val intent = Intent(this@ProductDetailActivity, WebKitActivity::class.java)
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
     * Passes the raw rate values, gradientRate and attrName as strings, leaving the range
     * calculation to the dialog.
     */
    private fun onFloatRateClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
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

    /**
     * The link comes from linkFiles.detail. An empty link shows canNotFindFile, and each "%s" in
     * it is replaced with productCode.
     */
    private fun onProductDetailClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val linkFileStr = product.jsonObjectValue("linkFiles").stringValue("detail")

        if (linkFileStr.isEmpty()) {
            R.string.canNotFindFile.toast(this)
            return
        }

        // String.replace changes every "%s", so a template with two placeholders gets the code
        // twice.
        val url = if (linkFileStr.contains("%s")) {
            linkFileStr.replace("%s", productCode)
        } else {
            linkFileStr
        }

        startWebPage(product.jsonObjectValue("attrName").stringValue("productDetail"), url)
    }

    /**
     * Same flow as the product detail handler, using linkFiles.instruction and the
     * productInstruction title.
     */
    private fun onInstructionClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val linkFileStr = product.jsonObjectValue("linkFiles").stringValue("instruction")

        if (linkFileStr.isEmpty()) {
            R.string.canNotFindFile.toast(this)
            return
        }

        val url = if (linkFileStr.contains("%s")) {
            linkFileStr.replace("%s", productCode)
        } else {
            linkFileStr
        }

        startWebPage(product.jsonObjectValue("attrName").stringValue("productInstruction"), url)
    }

    /**
     * Same flow again, using linkFiles.contract and the productContract title.
     */
    private fun onContractClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val linkFileStr = product.jsonObjectValue("linkFiles").stringValue("contract")

        if (linkFileStr.isEmpty()) {
            R.string.canNotFindFile.toast(this)
            return
        }

        val url = if (linkFileStr.contains("%s")) {
            linkFileStr.replace("%s", productCode)
        } else {
            linkFileStr
        }

        startWebPage(product.jsonObjectValue("attrName").stringValue("productContract"), url)
    }

    /**
     * Opens a fixed page and does not require a loaded product. Before the first load, the title
     * falls back to the riskTipBook string.
     */
    private fun onRiskWarningClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        startWebPage(
            product
                ?.jsonObjectValue("attrName")
                ?.stringValue("riskTip") ?: getString(R.string.riskTipBook)
            , "https://app.finance.example/products/normal/warning/RiskWarningTips.html")
    }

    /**
     * Unlike the other page links, this one skips the user check, so it works before login.
     */
    private fun onInvestmentQuestionClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        startWebPage(
            product
                ?.jsonObjectValue("attrName")
                ?.stringValue("investmentQuestion") ?: getString(R.string.investmentCommonQuestion)
            , "https://app.finance.example/instruction/InvestmentCommonQuestions.html")
    }

    /**
     * The product must be loaded before the user checks run, so a tap during the first refresh
     * only shows a toast.
     */
    private fun onBtnInvestmentClickHandler() {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        // 产品对象
        val product: JsonObject = this.product ?: run {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // Uses a stricter check array than the other handlers, so buying may require steps that
        // viewing does not.
        val userCheckResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 1, 1, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!userCheckResult) {
            return
        }

        // A missing userInfo counts as age 0, which falls below 18 and blocks the purchase. Ages
        // from 18 to 70 inclusive pass.
        val userAge = AppApplication.instance.userInfo?.getUserAge() ?: 0

        if (userAge > 70 || userAge < 18) {
            val snackBar = Snacky.builder().setView(btnInvestment).setText(R.string.ageNotQualifiedBuyProducts).error()
            snackBar.show()
            return
        }

        // 验证是否为预约产品，如果是预约产品，需要校验用户是否为预约用户
        if (product.intValue("productType") == 4 && !checkSpecialProduct(product.jsonObjectValue("appointmentTag"))) {
            val dialog = AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyAppointmentProduct),
                getString(R.string.pleaseForgiveUs),
                getString(R.string.iKnow))
            dialog.show(supportFragmentManager)
            return
        }

        // The button is enabled only for status −1 or 0, so status 0 opens the purchase screen and
        // −1 gets the productWaitSell dialog.
        if (product.intValue("sellingStatus") == 0) {
            val intent = Intent(this, ConfirmBuyOnlineProductActivity::class.java)

            intent.putExtra("titleStr", product.jsonObjectValue("attrName").stringValue("investment"))
            intent.putExtra("product", product.toString())
            intent.putExtra("productCode", productCode)
            intent.putExtra("productShortName", productShortName)
            intent.putExtra("productName", productName)
            // Started for result with request code 1000, which onActivityResult matches to reload
            // the page after a purchase.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            startActivityForResult(intent, 1000)
        } else {
            val dialog = AppApplication.instance.generateCiDialog(getString(R.string.productWaitSell), null, getString(R.string.confirm))
            dialog.show(supportFragmentManager)
        }
    }

}
