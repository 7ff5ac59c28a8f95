/*
 * Shows the detail page for one online transfer listing and leads the user from that listing into
 * the purchase confirmation screen. onCreate sets up the title and the click listeners, then
 * initData reads three intent extras and starts a pull-to-refresh. The refresh listener calls
 * refresh and then getData, which posts the request and passes the returned product, transfer and
 * extra objects to updateData. updateData stores those objects in fields and fills the rates,
 * dates, tags and button from them, and every click handler later reads the same fields. The
 * confirmation screen is started with request code 1000, and its result code decides whether this
 * page reloads or closes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.ExplainTransferTagsDialog
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObject
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.tomorrow
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import java.math.BigDecimal
import java.util.Date

class TransferProductDetailActivity : BaseActivity() {
    /**
     * productShortName, delegationCode and contractCode come only from the launching intent.
     * initData and getData each toast an error and finish the page unless all three are non-empty.
     */
    private var productShortName: String = ""
    private var delegationCode: String = ""
    private var contractCode: String = ""
    /**
     * product, transfer and extra hold whatever updateData was last given and stay null until
     * then. Handlers that need them toast pageArgumentsError while any of them is still null.
     */
    private var product: JsonObject? = null
    private var transfer: JsonObject? = null
    private var extra: JsonObject? = null

    /** Controller 范围的初始化函数 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transfer_product_detail_activity)

        // 初始化外观
        initTitle()
        // initViews runs first so that the refresh listener that calls getData is already
        // registered when initData starts a refresh.
        initViews()

        //初始化数据
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1000 is the one onBtnInvestmentClickHandler uses for the confirmation
        // screen. Both handled result codes pass 1000 back to this page's caller. Result 1000
        // reloads this page, and result 1001 closes the whole task.
        when (requestCode) {
            1000 -> when (resultCode) {
                1000 -> {
                    val srlMain = findViewById<SlideDataLayout>(R.id.srlMain)
                    // The reload goes through the same refresh listener as a manual pull, so the
                    // fields and views are rebuilt by updateData.
                    srlMain?.codeBeginRefreshing()
                    setResult(1000)
                }

                1001 -> {
                    setResult(1000)
                    finishAndRemoveTask()
                }
            }
        }
    }

    /** 初始化标题 */
    private fun initTitle() {
        val itvLeft = findViewById<IconTextView>(R.id.itvLeft)
        itvLeft.setOnClickListener {
            //退出当前页面
            finish()
        }
    }

    /** 顾名思义，初始化视图 */
    private fun initViews() {
        // 字体
        val tvRate = findViewById<TextView>(R.id.tvRate)
        // The custom font is set before setRateTextView styles the layout's initial text.
        // setRateTextView returns untouched if that text is empty or has no dot.
        tvRate.typeface = Typeface.createFromAsset(assets, "fonts/rate.ttf")
        setRateTextView()

        val btnInvestment = findViewById<Button>(R.id.btnInvestment)
        // The button stays disabled until updateData enables it for a listing that is still
        // delegating.
        btnInvestment.isEnabled = false

        // 刷新控件监听器
        val srlMain = findViewById<SlideDataLayout>(R.id.srlMain)
        // Each pull on the layout reloads the detail through refresh and getData.
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                this@TransferProductDetailActivity.refresh()
            }
        })

        // 提示期望收益可能有误
        findViewById<LinearLayout>(R.id.llTopContent).setOnClickListener {
            // Every listener in this method starts with this fast-double-click guard and ignores
            // the click when it reports true.
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            // The dialog texts come from attrName labels of the last loaded product. Before the
            // first successful load, product is null and only a toast is shown.
            val attrObj = product?.jsonObject("attrName")
            if (attrObj != null) {
                val strExpectRateMayRrrorTip = String.format(getString(R.string.expectRateMayError), attrObj.stringValue("expectRateShort"))
                val strExpectIncomeMayErrorTip = String.format(getString(R.string.expectRateMayErrorTip),
                        attrObj.stringValue("expectRateShort"), attrObj.stringValue("transferPrice"),
                        attrObj.stringValue("leftPeriod"), attrObj.stringValue("expectIncome"))
                AppApplication.instance
                        .generateCiDialog(strExpectRateMayRrrorTip, strExpectIncomeMayErrorTip, getString(R.string.iKnow))
                        .show(supportFragmentManager)
            } else {
                R.string.pageInitArgumentsError.toast(this@TransferProductDetailActivity)
            }
        }

        // 剩余期限中有日历
        findViewById<CardView>(R.id.cvCalendar).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            val llPayBackPlan = findViewById<LinearLayout>(R.id.llPayBackPlan)
            // The calendar card forwards to the pay-back plan only while that row is visible.
            // updateData hides the row once the listing is no longer delegating.
            if (llPayBackPlan.visibility == View.VISIBLE)
                onPayBackPlanClickHandler()
        }

        // 标签说明
        findViewById<LinearLayout>(R.id.llTags).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            // The dialog needs all three objects, so it is refused until a load has stored them.
            if (product == null || transfer == null || extra == null) {
                R.string.pageArgumentsError.toast(this@TransferProductDetailActivity)
                return@setOnClickListener
            }

            ExplainTransferTagsDialog().apply {
                arguments = Bundle().apply {
                    putBoolean("showTransferTag", product!!.booleanValue("isTransfer"))
                    // isSoldOut is true for any status other than "delegating", which is the same
                    // rule updateData uses for isDelegateClosed.
                    putBoolean("isSoldOut", transfer!!.stringValue("delegateStatus").compareTo("delegating") != 0)
                    putString("dealDate", transfer!!.stringValue("dealDate"))
                    // A missing dealSeconds defaults to 1000000. That is more than the 86400
                    // seconds in a day, matching updateData, where the same default keeps the
                    // within-24-hours tag off.
                    putInt("dealSeconds", extra!!.int_("dealSeconds") ?: 1000000)
                    putBoolean("isOnline", true)
                }
            }.show(supportFragmentManager)
        }

        // 回款计划
        findViewById<LinearLayout>(R.id.llPayBackPlan).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            onPayBackPlanClickHandler()
        }

        // 产品详情
        findViewById<LinearLayout>(R.id.llProductDetail).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            onProductDetailClickHandler()
        }

        // 风险揭示书
        findViewById<LinearLayout>(R.id.llRiskWarning).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            onRiskWarningClickHandler()
        }

        // 投资常见问题
        findViewById<LinearLayout>(R.id.llInvestmentQuestion).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            onInvestmentQuestionClickHandler()
        }

        // 立即投资
        findViewById<Button>(R.id.btnInvestment).setOnClickListener {
            if (CommonUtil.isFastDoubleClick())
                return@setOnClickListener

            onBtnInvestmentClickHandler()
        }
    }

    /** 初始化数据 */
    private fun initData() {
        // A missing extra becomes an empty string, so the check below catches both absent and
        // blank values.
        productShortName = intent.getStringExtra("productShortName") ?: ""
        delegationCode = intent.getStringExtra("delegationCode") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""

        if (productShortName.isEmpty() || delegationCode.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)

            finish()
            return
        }

        findViewById<TextView>(R.id.tvTitle).text = productShortName
        findViewById<TextView>(R.id.tvSubTitle).apply {
            text = contractCode
            visibility = if (contractCode.isEmpty()) View.GONE else View.VISIBLE
        }

        // Starting the refresh here is what triggers the first data load.
        findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    /** 刷新页面，只刷新详情数据 */
    private fun refresh() {
        // Only the detail request is repeated. The intent values read in initData are reused
        // unchanged.
        getData()
    }

    /** 获取数据 */
    private fun getData() {
        // This is the same guard as in initData, repeated because getData can also run from a
        // later pull or from onActivityResult.
        if (productShortName.isEmpty() || delegationCode.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)

            finish()
            return
        }

        // The check takes a flag array and false. A null or false result closes the page, and only
        // true lets the request go out. The click handlers pass true instead and open the login
        // flow on null rather than finishing.
        val doContinue = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), false)
        when (doContinue) {
            null -> {
                finish()
                return
            }
            else -> { // false
                if (!doContinue) {
                    finish()
                    return
                }
            }
        }

        // The request body carries only the delegation code.
        val params = "{'delegationCode' : '$delegationCode'}"
        // On success, the first element of the result is read as an object holding "product",
        // "transfer" and "extra". The refresh is ended only after updateData has run. Both error
        // paths end the refresh with false and leave the stored fields as they were.
        WebRequest.post(params, "cr/getOnlineTransferProductDetail",
                onSuccess = {
                    //更新数据
                    val resultObj = it[0].jsonObjectValue()
                    updateData(resultObj.jsonObjectValue("product"), resultObj.jsonObjectValue("transfer"), resultObj.jsonObjectValue("extra"))

                    //结束刷新
                    val srlMain = findViewById<SlideDataLayout>(R.id.srlMain)
                    srlMain?.endRefresh(true)
                },
                onError = { _, _ ->
                    //结束刷新
                    val srlMain = findViewById<SlideDataLayout>(R.id.srlMain)
                    srlMain?.endRefresh(false)
                },
                onNetError = {
                    //结束刷新
                    val srlMain = findViewById<SlideDataLayout>(R.id.srlMain)
                    srlMain?.endRefresh(false)
                }
        )
    }

    /** 更新界面数据 */
    private fun updateData(product: JsonObject?, transfer: JsonObject?, extra: JsonObject?) {
        // The fields keep the raw, possibly null arguments, so handlers can still tell that a part
        // is missing. The local copies below replace null with empty objects so rendering can read
        // defaults.
        this.product = product
        this.transfer = transfer
        this.extra = extra
        val product = product ?: JsonObject()
        val transfer = transfer ?: JsonObject()
        val extra = extra ?: JsonObject()

        // attrName holds the display labels used for captions, buttons and dialog texts.
        val attrName = product.jsonObjectValue("attrName")

        //最上面一行信息
        findViewById<TextView>(R.id.tvRateInfo).text = attrName.stringValue("expectRate")
        // A full-width colon is appended to the caption.
        findViewById<TextView>(R.id.tvExpectIncomeInfo).text = attrName.stringValue("expectIncome") + "："
        findViewById<TextView>(R.id.tvStartValueInfo).text = attrName.stringValue("productRegisterShort")
        findViewById<TextView>(R.id.tvEndValueInfo).text = attrName.stringValue("endValueShort")
        findViewById<TextView>(R.id.tvPayBackInfo).text = attrName.stringValue("pay")

        //其他选项信息
        findViewById<TextView>(R.id.tvPayBackPlanInfo).text = attrName.stringValue("productPayPlan")
        // A fixed character is put in front of the productDetail label.
        findViewById<TextView>(R.id.tvProductDetailInfo).text = "原" + attrName.stringValue("productDetail")
        findViewById<TextView>(R.id.tvRiskWarningInfo).text = attrName.stringValue("riskTip")
        findViewById<TextView>(R.id.tvInvestmentQuestionInfo).text = attrName.stringValue("investmentQuestion")

        //月利率、转让价格、剩余期限、收回金额
        val delegateStatus = transfer.stringValue("delegateStatus")
        // A "closed" or "failed" status shows the too-late dialog and returns before anything
        // below runs. The fields are already stored, but the figures, dates and tags are not
        // filled and the button stays disabled. Confirming the dialog sends 1000 back to the
        // caller and closes the page.
        if (delegateStatus.compareTo("closed") == 0 || delegateStatus.compareTo("failed") == 0) {
            //产品下架提示
            AppApplication.instance.generateCiDialog(getString(R.string.youAreLateForTransferProduct), null, getString(R.string.iKnow), null, false, object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    //设置回上页的返回码，退出当前页面
                    setResult(1000)
                    finish()
                }
            }).show(supportFragmentManager)

            return
        }

        // The rate text is replaced first, and then setRateTextView restyles it below.
        findViewById<TextView>(R.id.tvRate).text = "${NumberUtil.formatRate(extra.stringValue("leftRate"))}%"
        findViewById<TextView>(R.id.tvTransferPrice).text = "${NumberUtil.format(transfer.stringValue("transferPrice"))} 元"
        findViewById<TextView>(R.id.tvLeftDays).text = "期限 ${extra.intValue("leftDays")} 天"
        // Expected income is leftValue minus transferPrice, computed in BigDecimal, so both
        // strings must parse as decimals (BigDecimal throws on a non-numeric string). For example,
        // 10500.00 − 10000.00 gives 500.00 before formatting.
        findViewById<TextView>(R.id.tvExpectIncome).text = "${NumberUtil.format(BigDecimal(extra.stringValue("leftValue")).subtract(BigDecimal(transfer.stringValue("transferPrice"))).toPlainString())} 元"

        // The new rate text is restyled, because assigning plain text above drops any earlier
        // spans.
        setRateTextView()

        //起息日、到期日、回款方式
        val isDelegateClosed = transfer.stringValue("delegateStatus").compareTo("delegating") != 0          //标的是否已关闭
        val toDay = Date()
        // For a closed listing, the start date is tomorrow(1) of dealDate, or of today if dealDate
        // does not parse. For an open listing, it is tomorrow(1) of today. Both are printed as
        // yyyy-MM-dd.
        findViewById<TextView>(R.id.tvStartValue).text = if (isDelegateClosed) (transfer.stringValue("dealDate").toDateObj()
                ?: toDay).tomorrow(1).toDateStr("yyyy-MM-dd") else toDay.tomorrow(1).toDateStr("yyyy-MM-dd")
        // Only the text before the first space is kept, which drops any time part.
        findViewById<TextView>(R.id.tvEndValue).text = product.stringValue("productEndTime").split(" ")[0]
        findViewById<TextView>(R.id.tvPayBack).text = String.format(getString(R.string.payBackInDays), product.intValue("payBackInDays"))

        //判断是隐藏还是显示虚线
        val leftPeriodsCount = product.jsonArrayValue("periods").map { it.jsonObjectValue() }.count {
            val endTime = it.stringValue("end").toDateObj() ?: toDay
            toDay.before(endTime)
        }
        if (leftPeriodsCount > 1) {
            findViewById<View>(R.id.vStartValue).visibility = View.INVISIBLE
            findViewById<DashLine>(R.id.dlStartValue).visibility = View.VISIBLE
            findViewById<View>(R.id.vEndValue).visibility = View.INVISIBLE
            findViewById<DashLine>(R.id.dlEndValue).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.vStartValue).visibility = View.VISIBLE
            findViewById<DashLine>(R.id.dlStartValue).visibility = View.INVISIBLE
            findViewById<View>(R.id.vEndValue).visibility = View.VISIBLE
            findViewById<DashLine>(R.id.dlEndValue).visibility = View.INVISIBLE
        }

        // Tags are rebuilt on every load, so the container is cleared first to keep them from
        // piling up.
        findViewById<LinearLayout>(R.id.llTagsContainer).removeAllViews()
        if (isDelegateClosed) {
            //静态标签
            val dealDate = transfer.stringValue("dealDate").toDateObj() ?: toDay
            // A deal made today shows its time. An older deal shows its date, with a different
            // last argument passed to createTag.
            if (dealDate.dayInterval(toDay) == 0)
                findViewById<LinearLayout>(R.id.llTagsContainer).addView(AppApplication.instance.createTag(this, dealDate.toDateStr("今日 HH:mm 成交"), 0))
            else
                findViewById<LinearLayout>(R.id.llTagsContainer).addView(AppApplication.instance.createTag(this, dealDate.toDateStr("yyyy-MM-dd 成交"), -1))

            //红色标签
            val dealSeconds = extra.int_("dealSeconds") ?: 1000000
            // 24 * 60 * 60 = 86400. A listing sold within one day of being offered gets an extra
            // tag.
            if (dealSeconds < 24 * 60 * 60)
                findViewById<LinearLayout>(R.id.llTagsContainer).addView(AppApplication.instance.createTag(this, getString(R.string.transferSoldOutIn24Hours), 1))
        } else if (product.booleanValue("isTransfer")) {
            findViewById<LinearLayout>(R.id.llTagsContainer).addView(AppApplication.instance.createTag(this, getString(R.string.transferTagStr), 1))
        }

        // The tag card is hidden when none of the branches above added a tag.
        findViewById<CardView>(R.id.cvTags).visibility = if (findViewById<LinearLayout>(R.id.llTagsContainer).childCount > 0) View.VISIBLE else View.GONE

        //显示 或 隐藏
        findViewById<LinearLayout>(R.id.llPayBackPlan).visibility = if (isDelegateClosed) View.GONE else View.VISIBLE
        findViewById<DashLine>(R.id.dlPayBackPlan).visibility = if (isDelegateClosed) View.GONE else View.VISIBLE

        //立即投资
        if (isDelegateClosed)
            // A closed listing shows the server's rightTagDesc instead of the invest caption.
            findViewById<Button>(R.id.btnInvestment).setText(extra.stringValue("rightTagDesc"))
        else
            findViewById<Button>(R.id.btnInvestment).setText(String.format(getString(R.string.rightNowFormatStr), attrName.stringValue("investment")))

        findViewById<Button>(R.id.btnInvestment).isEnabled = !isDelegateClosed

        //判断用户能否购买该标的
        if (transfer.stringValue("delegateType").compareTo("sellDelegate") == 0) {
            if (!checkAppointmentOrDelegateTag(transfer.jsonObjectValue("delegateTag"))) {
                AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyAppointmentTransferProduct), getString(R.string.pleaseForgiveUs), getString(R.string.iKnow), null, false, object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        //退出当前页面
                        finish()
                    }
                }).show(supportFragmentManager)

                return
            }
        } else {
            if (product.intValue("productType") == 4) {
                if (!checkAppointmentOrDelegateTag(product.jsonObjectValue("appointmentTag"))) {
                    AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyTransferSpecialProduct), getString(R.string.pleaseForgiveUs), getString(R.string.iKnow), null, false, object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            //退出当前页面
                            finish()
                        }
                    }).show(supportFragmentManager)
                }
            }
        }
    }

    /** 启动Web网页 */
    private fun startWebPage(titleStr: String, htmlUrl: String) {
        // The web page gets the title as both its title and description, with sharing turned off.
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", htmlUrl)
        intent.putExtra("titleStr", titleStr)
        intent.putExtra("desc", titleStr)
        intent.putExtra("share", false)

        startActivity(intent)
    }

    /**
     * 判断标的是预约标的或专享标的，用户能不能购买
     * return true -- 可以购买该标的
     */
    private fun checkAppointmentOrDelegateTag(tag: JsonObject?): Boolean {
        // A null tag becomes an empty object, so every list is empty and the result is false.
        // Without a logged-in userInfo, the result is also false. Only the first non-empty field
        // among t, s and f decides. A t list requires the user's account, an s list requires the
        // user's s tag (plus the f tag when f is also set), and an f-only list requires the f tag.
        // For example, t empty, s "A,B" and f empty, with user s "B", returns true.
        val tag = tag ?: JsonObject()
        AppApplication.instance.userInfo?.let {
            val f = tag.stringValue("f")
            val s = tag.stringValue("s")
            val t = tag.stringValue("t")

            val fs = f.split(",")
            val ss = s.split(",")
            val ts = t.split(",")

            val uf = it.userTag.stringValue("f")
            val us = it.userTag.stringValue("s")
            // The t list is matched against the account itself, not against a userTag entry.
            val ut = it.account

            // The branches never fall through. If t is set and the account is not in it, the
            // result is false even when s or f would match.
            when {
                t.isNotEmpty() -> if (ts.contains(ut)) return true
                s.isNotEmpty() ->
                    if (f.isNotEmpty()) {
                        if (fs.contains(uf) && ss.contains(us)) return true
                    } else {
                        if (ss.contains(us)) return true
                    }
                f.isNotEmpty() -> if (fs.contains(uf)) return true
            }
        }

        // This is reached when no branch matched or no user is logged in.
        return false
    }

    /** 设置收益率大小 */
    private fun setRateTextView() {
        val tvRate = findViewById<TextView>(R.id.tvRate)
        // Styling works on the trimmed text. For example, "8.50~10.20%" gives sizes 58 for "8", 34
        // for ".50", 23 for "~", 58 for "10" and 34 for ".20%".
        val content = tvRate.text.trim().toString()
        if (content.isEmpty())
            return

        val rateIntStartPos = 0
        // The first dot ends the integer part. Text without any dot is left unstyled.
        val rateIntEndPos = content.indexOf(".")
        if (rateIntEndPos == -1)
            return

        val style = SpannableString(content)
        // The second argument, true, makes each size a dip value rather than pixels.
        style.setSpan(AbsoluteSizeSpan(58, true), rateIntStartPos, rateIntEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val rateTildePos = content.indexOf("~")
        // A single rate such as "8.50%" gets 58 for "8" and 34 for ".50%", and the method ends
        // there.
        if (rateTildePos == -1) {
            style.setSpan(AbsoluteSizeSpan(34, true), rateIntEndPos, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            tvRate.text = style
            return
        }

        style.setSpan(AbsoluteSizeSpan(34, true), rateIntEndPos, rateTildePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val rateSecondIntEndPos = content.indexOf(".", rateTildePos)
        // If there is no dot after the tilde, everything from the tilde on gets size 34.
        if (rateSecondIntEndPos == -1) {
            style.setSpan(AbsoluteSizeSpan(34, true), rateTildePos, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            tvRate.text = style
            return
        }

        val rateSecondIntStartPos = rateTildePos + 1

        style.setSpan(AbsoluteSizeSpan(23, true), rateTildePos, rateSecondIntStartPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        style.setSpan(AbsoluteSizeSpan(58, true), rateSecondIntStartPos, rateSecondIntEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        style.setSpan(AbsoluteSizeSpan(34, true), rateSecondIntEndPos, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Only the first and the last "+" are shrunk to 23. Any "+" between them keeps the size
        // already set for its range.
        var centPos = content.indexOf("+")
        if (centPos != -1)
            style.setSpan(AbsoluteSizeSpan(23, true), centPos, centPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        centPos = content.lastIndexOf("+")
        if (centPos != -1 && centPos != content.indexOf("+"))
            style.setSpan(AbsoluteSizeSpan(23, true), centPos, centPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvRate.text = style
    }

    /** 点击回款计划栏 */
    private fun onPayBackPlanClickHandler() {
        // A null result opens the login flow, and a false result stops without a message. Only
        // true goes on to the plan screen.
        val doContinue = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)
        when (doContinue) {
            null -> {
                //打开登录流程
                AppApplication.instance.openLoginFlow(this)
                return
            }
            else -> { // false
                if (!doContinue)
                    return
            }
        }

        val product = this.product
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val toDay = Date()

        // Remaining periods are filtered with the same end-after-now rule that updateData counts.
        // pastPeriodsCount is the total minus the remaining, so 12 periods with 4 still ahead
        // passes 8.
        val periods = product.jsonArrayValue("periods")
        val leftPeriods = JsonArray()
        periods.map { it.jsonObjectValue() }.filter {
            val endTime = it.stringValue("end").toDateObj() ?: toDay
            toDay.before(endTime)
        }.forEach {
            leftPeriods.add(it)
        }

        val attrName = product.jsonObjectValue("attrName")

        //传递信息跳转另一个页面
        val intent = Intent(this, ProductPayBackPlanActivity::class.java)
        intent.putExtra("titleStr", attrName.stringValue("productPayPlan"))
        intent.putExtra("subTitleStr", contractCode)
        intent.putExtra("payMethodName", attrName.stringValue("payMethod"))
        intent.putExtra("payMethod", product.stringValue("payMethod"))
        intent.putExtra("payBackName", attrName.stringValue("pay"))
        intent.putExtra("payBackInDays", product.intValue("payBackInDays"))
        intent.putExtra("periods", leftPeriods.toString())
        intent.putExtra("pastPeriodsCount", periods.size() - leftPeriods.size())
        // The plan screen is told not to show the pay method, even though its names are passed
        // along.
        intent.putExtra("showPayMethod", false)

        startActivity(intent)
    }

    /** 点击产品详情栏 */
    private fun onProductDetailClickHandler() {
        val doContinue = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)
        when (doContinue) {
            null -> {
                //打开登录流程
                AppApplication.instance.openLoginFlow(this)
                return
            }
            else -> { // false
                if (!doContinue)
                    return
            }
        }

        // The field is re-read with !! because a mutable property cannot be smart-cast after a
        // null check.
        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        //传递信息跳转另一个页面
        val intent = Intent(this, ProductDetailActivity::class.java)
        intent.putExtra("productCode", product!!.stringValue("productCode"))
        intent.putExtra("productName", product!!.stringValue("productName"))
        intent.putExtra("productShortName", product!!.stringValue("productShortName"))

        startActivity(intent)
    }

    /** 点击风险揭示书栏 */
    private fun onRiskWarningClickHandler() {
        val doContinue = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)
        when (doContinue) {
            null -> {
                //打开登录流程
                AppApplication.instance.openLoginFlow(this)
                return
            }
            else -> { // false
                if (!doContinue)
                    return
            }
        }

        // The resource title is used only when product is null or the chain yields null.
        val title = product?.jsonObjectValue("attrName")?.stringValue("riskTip")
                ?: getString(R.string.riskTipBook)
        startWebPage(title, "https://app.example/products/normal/warning/RiskWarningTips.html")
    }

    /** 点击投资常见问题 */
    private fun onInvestmentQuestionClickHandler() {
        // Unlike the other rows, this one opens its page without any user-step check.
        val titleStr = product?.jsonObjectValue("attrName")?.stringValue("investmentQuestion")
                ?: getString(R.string.investmentCommonQuestion)

        startWebPage(titleStr, "https://app.example/instruction/InvestmentCommonQuestions.html")
    }

    /** 点击立即投资按钮 */
    private fun onBtnInvestmentClickHandler() {
        // All three objects are required because the purchase screen receives each one.
        if (product == null || transfer == null || extra == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        //判断用户是否登录
        val doContinue = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 1, 1, 1, 0), true)
        when (doContinue) {
            null -> {
                //打开登录流程
                AppApplication.instance.openLoginFlow(this)
                return
            }
            else -> { // false
                if (!doContinue)
                    return
            }
        }

        //判断用户年龄
        val userAge = AppApplication.instance.userInfo?.getUserAge() ?: 0
        if (userAge > 70 || userAge < 18) {
            Snacky.builder()
                    .setView(findViewById(R.id.btnInvestment))
                    .setText(R.string.ageNotQualifiedBuyProducts)
                    .error()
                    .show()
            return
        }

        // A user cannot buy a listing whose sellerAccount equals their own account. A missing user
        // account compares as "".
        val account = AppApplication.instance.userInfo?.account ?: ""
        if (account.compareTo(transfer!!.stringValue("sellerAccount")) == 0) {
            Snacky.builder()
                    .setView(findViewById(R.id.btnInvestment))
                    .setText(String.format(getString(R.string.userCannotBuySelfProduct), product!!.jsonObjectValue("attrName").stringValue("investment")))
                    .error()
                    .show()
            return
        }

        //判断用户能否购买该标的
        if (transfer!!.stringValue("delegateType").compareTo("sellDelegate") == 0) {
            if (!checkAppointmentOrDelegateTag(transfer!!.jsonObjectValue("delegateTag"))) {
                AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyAppointmentTransferProduct), getString(R.string.pleaseForgiveUs), getString(R.string.iKnow), null, false, object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        //退出当前页面
                        finish()
                    }
                }).show(supportFragmentManager)

                return
            }
        } else {
            if (product!!.intValue("productType") == 4) {
                if (!checkAppointmentOrDelegateTag(product!!.jsonObjectValue("appointmentTag"))) {
                    AppApplication.instance.generateCiDialog(getString(R.string.userCanNotBuyTransferSpecialProduct), getString(R.string.pleaseForgiveUs), getString(R.string.iKnow), null, false, object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            //退出当前页面
                            finish()
                        }
                    }).show(supportFragmentManager)

                    return
                }
            }
        }

        //进入交易流程
        val intent = Intent(this, ConfirmBuyOnlineTransferProductActivity::class.java)
        intent.putExtra("titleStr", product!!.jsonObjectValue("attrName").stringValue("investment"))
        intent.putExtra("product", product.toString())
        intent.putExtra("transfer", transfer.toString())
        intent.putExtra("extra", extra.toString())

        startActivityForResult(intent, 1000)
    }
}
