/*
 * Shows the details of one offline transfer offer and lets the user start an appointment for it.
 * The product short name, delegation code and contract code come from the launching intent, and a
 * refresh posts the delegation code to the server. The reply's product, transfer and extra objects
 * are kept in fields and drawn by updateData. The click handlers read those same fields, check the
 * user's pending steps, and open web pages, the pay-back plan, the original product or the
 * appointment flow. The appointment flow reports back through request code 1000, which either
 * reloads this page or closes it.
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
import com.zalvoto.zqfaeandroid.component.dialog.ExplainTransferTagsDialog
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.tomorrow
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.honor_transfer_product_detail_activity.*

import java.math.BigDecimal
import java.util.Date

class HonorTransferProductDetailActivity : BaseActivity() {

    /**
     * Null until the first successful load, and also null if the reply has no such object; every
     * handler that needs it checks it first and shows pageArgumentsError when it is missing.
     */
    private var product: JsonObject? = null
    private var transfer: JsonObject? = null
    private var extra: JsonObject? = null

    /**
     * Filled from the intent in initData; getData checks again that all three are non-empty before
     * each request.
     */
    private var productShortName = ""
    private var delegationCode = ""
    private var contractCode = ""

    /**
     * initViews must run before initData, because initData starts a refresh through srlMain, and
     * the refresh listener that loads the data is registered in initViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.honor_transfer_product_detail_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Request code 1000 belongs to the confirmation page opened in jump2ApPage. Result 1000
     * reloads this page, and result 1001 closes its task. Both pass 1000 back to this page's own
     * caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            if (resultCode == 1000) {
                srlMain?.codeBeginRefreshing()
                setResult(1000)
            } else if (resultCode == 1001) {
                setResult(1000)
                finishAndRemoveTask()
            }
        }
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // The custom font is set before any rate text arrives; setRateTextView then applies the
        // size spans to whatever text the layout holds, and leaves it unchanged if that text has
        // no '.'.
        tvRate.typeface = Typeface.createFromAsset(assets, "fonts/rate.ttf")
        setRateTextView()
        // The button stays disabled until updateData decides whether it can be pressed.
        lbTransferApply.isEnabled = false

        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        // The calendar card only opens the plan while llPayBackPlan is visible, which updateData
        // allows only when the delegate status is exactly delegating.
        cvCalendar.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            if (llPayBackPlan.visibility == View.VISIBLE) {
                onPayBackPlanClickHandler()
            }
        }
        llTags.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // The fields are copied into locals so that the null checks smart-cast for the rest of
            // the block.
            val _product = product
            val _transfer = transfer
            val _extra = extra
            if (_product != null && _transfer != null && _extra != null) {
                val twoDatePickerDialog = ExplainTransferTagsDialog()
                val bundle = Bundle()
                bundle.putBoolean("showTransferTag", _product.booleanValue("isTransfer"))
                // isSoldOut is true for any status other than delegating, the same test updateData
                // uses for isSalable.
                bundle.putBoolean(
                    "isSoldOut",
                    _transfer.stringValue("delegateStatus").compareTo("delegating") != 0
                )
                bundle.putString("dealDate", _transfer.stringValue("dealDate"))
                // A missing dealSeconds becomes 1000000, the same default updateData uses, which
                // is well above the 86400-second limit.
                bundle.putInt("dealSeconds", _extra.int_("dealSeconds") ?: 1000000)
                bundle.putBoolean("isOnline", false)
                twoDatePickerDialog.arguments = bundle
                twoDatePickerDialog.show(supportFragmentManager)
            } else {
                R.string.pageArgumentsError.toast(this)
            }
        }
        llPayBackPlan.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onPayBackPlanClickHandler()
        }
        llProductDetail.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onProductDetailClickHandler()
        }
        llRiskWarning.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onRiskWarningClickHandler()
        }
        llInvestmentQuestion.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onInvestmentQuestionClickHandler()
        }
        lbTransferApply.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onBtnInvestmentClickHandler()
        }
    }

    /**
     * Any missing extra closes the page before a request is sent. If all are present, the refresh
     * starts the first load through the listener.
     */
    private fun initData() {
        productShortName = intent.getStringExtra("productShortName") ?: ""
        delegationCode = intent.getStringExtra("delegationCode") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""
        if (productShortName.isEmpty() || delegationCode.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        tvTitle.text = productShortName
        tvSubTitle.text = contractCode
        // The empty check above already returns early, so at this point the subtitle always ends
        // up visible.
        tvSubTitle.visibility = if (contractCode.isNotEmpty()) View.VISIBLE else View.GONE
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun getData() {
        if (productShortName.isEmpty() || delegationCode.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // checkUserUndoneSteps returns null, false or true, and this call passes false as its last
        // argument, unlike the click handlers. Both null and false close the page here, so data is
        // only requested when it returns true.
        val hasNotDones = AppApplication.instance.checkUserUndoneSteps(
            this,
            intArrayOf(1, 0, 0, 1, 0),
            false
        )
        if (hasNotDones == null) {
            finish()
            return
        } else if (hasNotDones == false) {
            finish()
            return
        }

        // The body is {"delegationCode": ...}. The third callback reads the first result element,
        // splits it into product, transfer and extra, and ends the refresh with true. The other
        // two callbacks only end it with false.
        WebRequest.post(
            JsonObject().apply { addProperty("delegationCode", delegationCode) }.toString(),
            "cr/getOfflineTransferProductDetail",
            null,
            null,
            false,
            {},
            {},
            {
                val data = it[0].jsonObjectValue()
                updateData(
                    data.jsonObjectValue("product"),
                    data.jsonObjectValue("transfer"),
                    data.jsonObjectValue("extra")
                )
                srlMain?.endRefresh(true)
            },
            { _, _ ->
                srlMain?.endRefresh(false)
            },
            {
                srlMain?.endRefresh(false)
            }
        )
    }

    /**
     * The raw, possibly null objects are stored first so the handlers can tell that data is
     * missing. Drawing then uses empty objects in their place, so stringValue and intValue lookups
     * always have an object to read from.
     */
    private fun updateData(product: JsonObject?, transfer: JsonObject?, extra: JsonObject?) {
        this.product = product
        this.transfer = transfer
        this.extra = extra
        val product = product ?: JsonObject()
        val transfer = transfer ?: JsonObject()
        val extra = extra ?: JsonObject()

        // PRODUCT
        val productAttrName = product.jsonObjectValue("attrName")
        // Label texts come from the product's attrName object, so the server decides the captions
        // as well as the values.
        tvRateInfo.text = "${productAttrName.stringValue("expectRate")}"
        tvExpectIncomeInfo.text = "${productAttrName.stringValue("expectIncome")}："
        tvStartValueInfo.text = productAttrName.stringValue("productRegisterShort")
        tvEndValueInfo.text = productAttrName.stringValue("endValueShort")
        tvPayBackInfo.text = productAttrName.stringValue("pay")
        tvPayBackPlanInfo.text = productAttrName.stringValue("productPayPlan")
        tvProductDetailInfo.text = "原${productAttrName.stringValue("productDetail")}"
        tvRiskWarningInfo.text = "${productAttrName.stringValue("riskTip")}"
        tvInvestmentQuestionInfo.text = "${productAttrName.stringValue("investmentQuestion")}"

        // The statuses approving, closed and failed count as closed. In that case only the labels
        // above are filled, and a dialog asks the user to leave, returning result 1000 on confirm.
        val isClosed =
            when (transfer.stringValue("delegateStatus")) {
                "approving", "closed", "failed" -> true
                else -> false
            }

        if (isClosed) {
            AppApplication.instance.generateCiDialog(
                getString(R.string.youAreLateForTransferProduct),
                null,
                getString(R.string.iKnow),
                null,
                false,
                object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        setResult(1000)
                        finish()
                    }
                }
            ).show(supportFragmentManager)
        } else {

            // isSalable is true when delegateStatus is anything but delegating. It selects the
            // price source, the start date, the tags, the plan row and the button state below.
            val isSalable = transfer.stringValue("delegateStatus").compareTo("delegating") != 0

            // PRODUCT_INFO
            tvRate.text =
                String.format(getString(R.string.rateFormatStr), NumberUtil.formatRate(extra.stringValue("leftRate")))
            // A missing leftDays shows whatever intValue yields for an absent key inside the fixed
            // text.
            tvLeftDays.text = "期限 ${extra.intValue("leftDays")} 天"
            if (isSalable) {
                // Expected income is leftValue minus transferPrice, computed with BigDecimal to
                // avoid float rounding. For example, leftValue 10500.00 and price 10000.00 give
                // 500.00. This branch takes the price from transfer, and the other branch takes it
                // from extra.
                tvTransferPrice.text =
                    String.format(
                        getString(R.string.moneyFormatStr),
                        NumberUtil.format(transfer.stringValue("transferPrice"))
                    )
                tvExpectIncome.text = String.format(
                    getString(R.string.moneyFormatStr),
                    NumberUtil.format(
                        BigDecimal(extra.stringValue("leftValue"))
                            .subtract(BigDecimal(transfer.stringValue("transferPrice"))).toPlainString()
                    )
                )
            } else {
                tvTransferPrice.text = String.format(
                    getString(R.string.moneyFormatStr),
                    NumberUtil.format(extra.stringValue("transferPrice"))
                )
                tvExpectIncome.text = String.format(
                    getString(R.string.moneyFormatStr),
                    NumberUtil.format(
                        BigDecimal(extra.stringValue("leftValue"))
                            .subtract(BigDecimal(extra.stringValue("transferPrice"))).toPlainString()
                    )
                )
            }
            // Setting new text drops the earlier spans, so the size spans are applied again to the
            // freshly formatted rate.
            setRateTextView()

            val now = Date()
            // The start date is based on the parsed dealDate, or on now when dealDate does not
            // parse. It is passed through tomorrow(1) and formatted as yyyy-MM-dd. When isSalable
            // is false, now is used directly.
            tvStartValue.text = if (isSalable) {
                (transfer.stringValue("dealDate").toDateObj() ?: now).tomorrow(1).toDateStr("yyyy-MM-dd")
            } else now.tomorrow(1).toDateStr("yyyy-MM-dd")
            // Only the text before the first space is kept, so a value such as "yyyy-MM-dd
            // HH:mm:ss" shows just its date part.
            tvEndValue.text = product.stringValue("productEndTime").split(" ")[0]
            tvPayBack.text = String.format(getString(R.string.payBackInDays), product.intValue("payBackInDays"))

            // A period counts as still in use only if its end is after now. An end that does not
            // parse is replaced by now, and now.before(now) is false, so such periods are dropped.
            // More than one remaining period swaps the plain v* views for the dl* views.
            val periods = product.jsonArrayValue("periods").map { it.jsonObjectValue() }
            val couponUsePeriods = periods.filter { period ->
                var end = period.stringValue("end").toDateObj()
                if (end == null) end = now
                now.before(end)
            }
            if (couponUsePeriods.size > 1) {
                vStartValue.visibility = View.INVISIBLE
                dlStartValue.visibility = View.VISIBLE
                vEndValue.visibility = View.INVISIBLE
                dlEndValue.visibility = View.VISIBLE
            } else {
                vStartValue.visibility = View.VISIBLE
                dlStartValue.visibility = View.INVISIBLE
                vEndValue.visibility = View.VISIBLE
                dlEndValue.visibility = View.INVISIBLE
            }

            // TAGS
            llTagsContainer.removeAllViews()
            if (isSalable) {
                val refDate = transfer.stringValue("dealDate").toDateObj() ?: now
                // A dealDate on the same day as now (dayInterval 0) gets a tag with the time of
                // day. Any other day shows the full date with a different third argument to
                // createTag.
                if (refDate.dayInterval(now) == 0) {
                    llTagsContainer.addView(
                        AppApplication.instance.createTag(
                            this, refDate.toDateStr("今日 HH:mm 被申请"), 0
                        )
                    )
                } else {
                    llTagsContainer.addView(
                        AppApplication.instance.createTag(
                            this, refDate.toDateStr("yyyy-MM-dd 被申请"), -1
                        )
                    )
                }
                // sold out within 24 hours (86400 seconds)
                if ((extra.int_("dealSeconds") ?: 1000000) < 86400) {
                    llTagsContainer.addView(
                        AppApplication.instance.createTag(
                            this, getString(R.string.appointSoldOutIn24Hours), 1
                        )
                    )
                }
            } else {
                // When isSalable is false, only the product's isTransfer flag decides whether a
                // tag is added.
                if (product.booleanValue("isTransfer")) {
                    llTagsContainer.addView(
                        AppApplication.instance.createTag(
                            this, getString(R.string.transferTagStr), 1
                        )
                    )
                }
            }
            // The tag card is hidden when no tag was added.
            cvTags.visibility = if (llTagsContainer.childCount > 0) View.VISIBLE else View.GONE

            llPayBackPlan.visibility = if (isSalable) View.GONE else View.VISIBLE
            dlPayBackPlan.visibility = if (isSalable) View.GONE else View.VISIBLE

            // BUTTONS
            if (isSalable) {
                // The button label comes from extra's rightTagDesc when isSalable is true. The
                // button is enabled only in the other case.
                lbTransferApply.setText(extra.stringValue("rightTagDesc"))
            } else {
                lbTransferApply.setText(getString(R.string.transferApply))
            }
            lbTransferApply.isEnabled = !isSalable

            // For sellDelegate offers the user must match the delegate tag; otherwise a dialog
            // closes the page on confirm. onBtnInvestmentClickHandler repeats this check before
            // acting.
            if (transfer.stringValue("delegateType").compareTo("sellDelegate") == 0) {
                if (!checkDelegateTag(transfer.jsonObjectValue("delegateTag"))) {
                    AppApplication.instance.generateCiDialog(
                        getString(R.string.userCanNotBuyAppointmentTransferProduct),
                        getString(R.string.pleaseForgiveUs),
                        getString(R.string.iKnow),
                        null,
                        false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                finish()
                            }
                        }
                    ).show(supportFragmentManager)
                    return
                }
            }
        }
    }

    /**
     * Sizes the rate text in sp: whole digits 58, the decimal part and suffix 34, separators 23.
     * For "8.50%~9.00%", '8' is 58, ".50%" is 34, '~' is 23, '9' is 58 and ".00%" is 34. Text
     * without a '.' is left as it is. Text without a '~' gets only the first two spans.
     */
    private fun setRateTextView() {
        val rateStr = tvRate.text.trim().toString()
        if (rateStr.isEmpty()) return
        val endInt = rateStr.indexOf(".")
        if (endInt == -1) return
        val spanInt = SpannableString(rateStr)
        spanInt.setSpan(AbsoluteSizeSpan(58, true), 0, endInt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val endDec = rateStr.indexOf("~")
        if (endDec == -1) {
            spanInt.setSpan(
                AbsoluteSizeSpan(34, true),
                endInt,
                rateStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvRate.text = spanInt
            return
        }
        spanInt.setSpan(
            AbsoluteSizeSpan(34, true),
            endInt,
            endDec,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The second '.' is searched from the '~' onwards, so the first '.' is never found again.
        val endInt2 = rateStr.indexOf(".", endDec)
        if (endInt2 == -1) {
            spanInt.setSpan(
                AbsoluteSizeSpan(34, true),
                endDec,
                rateStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvRate.text = spanInt
            return
        }
        spanInt.setSpan(
            AbsoluteSizeSpan(23, true),
            endDec,
            endDec + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanInt.setSpan(
            AbsoluteSizeSpan(58, true),
            endDec + 1,
            endInt2,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanInt.setSpan(
            AbsoluteSizeSpan(34, true),
            endInt2,
            rateStr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The first and last '+' each get an extra 23 span; when there is only one '+', both
        // lookups give the same index and the second span is skipped.
        val plusSign1 = rateStr.indexOf("+")
        if (plusSign1 != -1) {
            spanInt.setSpan(
                AbsoluteSizeSpan(23, true),
                plusSign1,
                plusSign1 + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val plusSign2 = rateStr.lastIndexOf("+")
            if (plusSign2 != -1 && plusSign2 != plusSign1) {
                spanInt.setSpan(
                    AbsoluteSizeSpan(23, true),
                    plusSign2,
                    plusSign2 + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        tvRate.text = spanInt
    }

    /**
     * Checks in a fixed order. A non-empty t list must contain the user's account. Otherwise a
     * non-empty s list must contain the user's s tag, and also f when f is non-empty. Otherwise a
     * non-empty f list must contain the user's f tag. For example, t empty, s "A,B", f empty and
     * user s "B" gives true. All-empty tags or no logged-in user give false.
     */
    private fun checkDelegateTag(delegateTag: JsonObject?): Boolean {
        val delegateTag = delegateTag ?: JsonObject()
        AppApplication.instance.userInfo?.let { userInfo ->
            val f = delegateTag.stringValue("f")
            val s = delegateTag.stringValue("s")
            val t = delegateTag.stringValue("t")

            // Each value is a comma-separated list; an empty value splits to a single empty entry,
            // which is why each branch first checks that the raw string is non-empty.
            val fs = f.split(",")
            val ss = s.split(",")
            val ts = t.split(",")
            val userF = userInfo.userTag.stringValue("f")
            val userS = userInfo.userTag.stringValue("s")
            val userAccount = userInfo.account

            if (t.isNotEmpty()) {
                if (ts.contains(userAccount)) {
                    return true
                }
            } else if (s.isNotEmpty()) {
                if (f.isNotEmpty()) {
                    if (fs.contains(userF) && ss.contains(userS)) {
                        return true
                    }
                } else if (ss.contains(userS)) {
                    return true
                }
            } else if (f.isNotEmpty()) {
                if (fs.contains(userF)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The title is sent both as the page title and as its description, with sharing turned off.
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
     * Unlike getData, the null result here starts the login flow instead of closing the page, and
     * false simply does nothing.
     */
    private fun onPayBackPlanClickHandler() {
        val hasNotDones = AppApplication.instance.checkUserUndoneSteps(
            this,
            intArrayOf(1, 0, 0, 1, 0),
            true
        )
        if (hasNotDones == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (hasNotDones == false) {
            return
        }

        val _product = product
        if (_product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val intent = Intent(this, ProductPayBackPlanActivity::class.java)

        val now = Date()
        val periods = _product.jsonArrayValue("periods")
        // The same end-date filter as in updateData. Periods whose end has passed, or whose end
        // does not parse, are left out of the list sent to the plan page.
        val couponUsePeriods =
            periods.map { it.jsonObjectValue() }.filter { period ->
                var end = period.stringValue("end").toDateObj()
                if (end == null) end = now
                now.before(end)
            }
        val instance = JsonArray()
        couponUsePeriods.forEach { instance.add(it) }

        val productAttrName = _product.jsonObjectValue("attrName")
        intent.putExtra("titleStr", productAttrName.stringValue("productPayPlan"))
        intent.putExtra("subTitleStr", contractCode)
        intent.putExtra("payMethodName", productAttrName.stringValue("payMethod"))
        intent.putExtra("payMethod", _product.stringValue("payMethod"))
        intent.putExtra("payBackName", productAttrName.stringValue("pay"))
        intent.putExtra("payBackInDays", _product.intValue("payBackInDays"))
        intent.putExtra("periods", instance.toString())
        // The number of periods that were filtered out. For example, 6 periods with 4 still in use
        // gives 2.
        intent.putExtra("pastPeriodsCount", periods.size() - instance.size())
        intent.putExtra("showPayMethod", false)
        startActivity(intent)
    }

    /**
     * Shares the same step mask and login handling as the plan handler. It then passes the
     * original product's code and names to the offline detail page.
     */
    private fun onProductDetailClickHandler() {
        val hasNotDones = AppApplication.instance.checkUserUndoneSteps(
            this,
            intArrayOf(1, 0, 0, 1, 0),
            true
        )
        if (hasNotDones == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (hasNotDones == false) {
            return
        }

        val _product = product
        if (_product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val intent = Intent(this, OfflineProductDetailActivity::class.java)
        intent.putExtra("productCode", _product.stringValue("productCode"))
        intent.putExtra("productName", _product.stringValue("productName"))
        intent.putExtra("productShortName", _product.stringValue("productShortName"))
        startActivity(intent)
    }

    private fun onRiskWarningClickHandler() {
        val hasNotDones = AppApplication.instance.checkUserUndoneSteps(
            this,
            intArrayOf(1, 0, 0, 1, 0),
            true
        )
        if (hasNotDones == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (hasNotDones == false) {
            return
        }

        val _product = product
        // The title falls back to the riskTipBook string when no product has loaded yet.
        val title = _product?.jsonObjectValue("attrName")?.stringValue("riskTip") ?: getString(R.string.riskTipBook)
        val url = "https://app.example/static/products/normal/warning/RiskWarningTips.html"
        startWebPage(title, url)
    }

    /**
     * This is the only handler that opens its page without checking the user's steps first.
     */
    private fun onInvestmentQuestionClickHandler() {
        val _product = product
        val title = _product?.jsonObjectValue("attrName")?.stringValue("investmentQuestion") ?: getString(R.string.investmentCommonQuestion)
        val url = "https://app.example/static/instruction/InvestmentCommonQuestions.html"
        startWebPage(title, url)
    }

    /**
     * Runs its checks in order: loaded data, pending steps, age, self-purchase, delegate tag, and
     * then an account check on the server. Any failure stops the chain before the button starts
     * loading.
     */
    private fun onBtnInvestmentClickHandler() {
        val _product = product
        val _transfer = transfer
        val _extra = extra
        if (_product != null && _transfer != null && _extra != null) {
            val hasNotDones = AppApplication.instance.checkUserUndoneSteps(
                this,
                intArrayOf(1, 1, 1, 1, 0),
                true
            )
            if (hasNotDones == null) {
                AppApplication.instance.openLoginFlow(this)
                return
            } else if (hasNotDones == false) {
                return
            }

            // A missing user counts as age 0 and is refused. Only ages from 18 to 70 inclusive get
            // past this check.
            val age = AppApplication.instance.userInfo?.getUserAge() ?: 0
            if (age > 70 || age < 18) {
                Snacky.builder()
                    .setView(lbTransferApply)
                    .setText(R.string.ageNotQualifiedAppointmentProducts)
                    .error()
                    .show()
                return
            }

            val account = AppApplication.instance.userInfo?.account ?: ""
            // An empty account, used when no user is present, matches only an empty sellerAccount.
            if (account.compareTo(_transfer.stringValue("sellerAccount")) == 0) {
                Snacky.builder()
                    .setView(lbTransferApply)
                    .setText(
                        String.format(
                            getString(R.string.userCannotBuySelfProduct),
                            getString(R.string.applyTransfer)
                        )
                    )
                    .error()
                    .show()
                return
            }

            if (_transfer.stringValue("delegateType").compareTo("sellDelegate") == 0) {
                if (!checkDelegateTag(_transfer.jsonObjectValue("delegateTag"))) {
                    AppApplication.instance.generateCiDialog(
                        getString(R.string.userCanNotBuyAppointmentTransferProduct),
                        getString(R.string.pleaseForgiveUs),
                        getString(R.string.iKnow),
                        null,
                        false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                finish()
                            }
                        }
                    ).show(supportFragmentManager)
                    return
                }
            }

            // The request runs inside the button's loading state. Each path must call stopLoading:
            // true with a follow-up navigation on success, and false on failure or cancel.
            lbTransferApply.startLoading {
                WebRequest.post(
                    """
                        {
                            "account" : "$account"
                        }
                    """.trimIndent(),
                    "ax/userOpenedAxSign",
                    null,
                    lbTransferApply,
                    false,
                    {},
                    {},
                    {
                        val projectsFileds = it[0].jsonObjectValue()
                        // A user without an opened account is offered the account page; confirming
                        // stops the loading and then opens it, while cancelling only stops the
                        // loading.
                        if (!projectsFileds.booleanValue("isOpenedAxSign")) {
                            val financingTipsDialog = AppApplication.instance.generateCiDialog(
                                getString(R.string.needOpenAxSignAccount),
                                getString(R.string.needOpenAxSignAccountTip),
                                getString(R.string.openAccountRightNow),
                                getString(R.string.openAccountNotNow),
                                false,
                                object : CenterInfoDialog.SimpleKeyListener() {
                                    override fun onConfirmButton() {
                                        lbTransferApply.stopLoading(true, doThingsAfterStop = {
                                            jump2AxPage()
                                        })
                                    }

                                    override fun onCancelButton() {
                                        super.onCancelButton()
                                        lbTransferApply.stopLoading(false)
                                    }
                                }
                            )
                            financingTipsDialog.show(supportFragmentManager)
                        } else {
                            lbTransferApply.stopLoading(true, doThingsAfterStop = {
                                jump2ApPage()
                            })
                        }
                    },
                    { _, _ ->
                        lbTransferApply.stopLoading(false)
                    },
                    {
                        lbTransferApply.stopLoading(false)
                    }
                )
            }
        } else {
            R.string.pageArgumentsError.toast(this)
        }
    }

    fun jump2AxPage() {
        val intent = Intent(this, OpenAxAccountActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * The three objects are sent as JSON text. The result of the confirmation page comes back to
     * onActivityResult under request code 1000.
     */
    fun jump2ApPage() {
        val intent = Intent(this, ConfirmAppointmentHonorTransferProductActivity::class.java)
        intent.putExtra("product", product.toString())
        intent.putExtra("transfer", transfer.toString())
        intent.putExtra("extra", extra.toString())
        startActivityForResult(intent, 1000)
    }
}
