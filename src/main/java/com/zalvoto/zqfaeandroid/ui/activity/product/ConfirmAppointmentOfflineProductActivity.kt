/*
 * Lets a signed-in user book an amount of an offline product. The product JSON and three
 * identifying strings come from the launching Intent, and initData uses them to fill the labels. A
 * text watcher on the amount field recomputes the matching tiered rate and the expected income on
 * every edit. Confirming runs a chain of checks (login, agreement box, positive amount, purchase
 * limit, start amount and step) and then opens a pay-password dialog. A password that passes the
 * format check is sent with the user and product data in one POST. The product object is set once
 * in initData and read by every handler after that.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.InputPayPasswordDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.confirm_appointment_offline_product_activity.*

import java.math.BigDecimal

class ConfirmAppointmentOfflineProductActivity : BaseActivity() {

    /**
     * Filled from Intent extras in initData. Together with product, all three must be non-empty or
     * the screen closes at once; productCode is also put into the contract URL.
     */
    var productCode: String = ""
    var productName: String = ""
    var productShortName: String = ""
    /**
     * Parsed product data: labels under attrName, amounts, gradientRate tiers and linkFiles. It
     * stays null only when parsing threw, and in that case initData finishes the activity.
     */
    var product: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_appointment_offline_product_activity)
        initTitle()
        initViews()
        // initViews must run before initData, because initData writes into the views that
        // initViews configures, such as the amount field's hint.
        initData()
    }

    /**
     * 初始化标题栏
     */
    private fun initTitle() {
        tvTitle.text = getString(R.string.appointment)
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener { finish() }
        itvRight.setOnClickListener {
            AppApplication.getInstance().callCustomerService()
        }
    }

    private lateinit var shake: Animation

    /**
     * 初始化所有页面控件相关
     */
    private fun initViews() {
        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)
        // Restricts the amount field to digits. This is why the handlers only need to guard
        // against empty or unparseable text, which they treat as zero.
        cetAppointment.setInputType(InputType.TYPE_CLASS_NUMBER)
        // 风险提示书
        tvRiskBook.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetAppointment.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onRiskBookClickHandler()
        }
        // 协议
        tvProtocol.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetAppointment.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onProtocolClickHandler()
        }
        // 预约
        lbConfirmAppointment.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetAppointment.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // The confirm handler goes through CommonUtil.delay with 0.16f instead of running
            // directly. The keyboard hide above is therefore issued first.
            CommonUtil.delay(0.16f) { onConfirmAppointmentClickHandler() }
        }
        cetAppointment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                appointmentAmountChangeHandler()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * 获取数据
     */
    private fun initData() {
        try {
            // Any exception during parsing leaves product null, which the check below turns into
            // an error toast and finish().
            product = JsonParser().parse(intent.getStringExtra("product")).asJsonObject
        } catch (e: Exception) {
            product = null
        }
        productCode = intent.getStringExtra("productCode") ?: ""
        productName = intent.getStringExtra("productName") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        // All four values are required. Returning after finish() keeps the label setup below from
        // running against missing data.
        if (product == null || productCode.isEmpty() || productName.isEmpty() || productShortName.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        product?.let {
            val attrName = it.jsonObjectValue("attrName")
            tvProductNameInfo.text = "${attrName.stringValue("productName")}："
            tvExpectIncomeInfo.text = "${attrName.stringValue("expectIncome")}："
            cetAppointment.setHint(getString(R.string.inputAppointmentAmountStr))
            tvRiskBook.text = "《${attrName.stringValue("riskTip")}》"
            tvProtocol.text = "《${attrName.stringValue("productContract")}》"
            lbConfirmAppointment.setText(getString(R.string.confirmAppointment))
            tvProductName.text = productShortName
            tvProductTip.text = String.format(
                getString(R.string.productStartAmountTip),
                NumberUtil.format(it.stringValue("startAmount"), 0),
                attrName.stringValue("startAmountShort"),
                NumberUtil.format(it.stringValue("minTransaction"), 0),
                attrName.stringValue("incrementalAmountShort")
            )
            // 额外处理期望收益
            val rateList = it.jsonArrayValue("gradientRate").map { array -> array.jsonObjectValue() }
            // Picks the tiers whose half-open range [min, max) contains zero, giving the rate
            // shown before any amount is typed. For example, a tier with min 0 and max 100000
            // matches, but a tier starting at 100000 does not.
            val matchList =
                rateList.filter { gradient ->
                    BigDecimal(gradient.stringValue("min")) <= BigDecimal(
                        0
                    ) &&
                            BigDecimal(
                                0
                            ) < BigDecimal(gradient.stringValue("max"))
                }
            // The first matching tier wins when tiers overlap. With no match, the product-wide
            // productRate is shown.
            val rate = if (matchList.isEmpty()) {
                it.stringValue("productRate")
            } else {
                matchList[0].stringValue("gradientRate")
            }
            tvExpectIncomeTip.text =
                String.format(getString(R.string.expectIncomeCalculateMethod), NumberUtil.formatRate(rate))
            // Must come after the text assignment above, because it rebuilds the styling from the
            // current plain text.
            setExpectIncomeTipTextView()
        }
    }

    /**
     * 将tvExpectIncomeTip中首个与最后一个空格之间的部分设为12sp字号和深色
     */
    private fun setExpectIncomeTipTextView() {
        // Any earlier spans are dropped by converting to String, so every call restyles from
        // scratch.
        val label = tvExpectIncomeTip.text.toString()
        if (label.trim().isEmpty()) {
            return
        }
        val startIndex = label.indexOf(" ")
        val lastIndex = label.lastIndexOf(" ")
        // Needs at least two distinct spaces; with zero or one space the text is left unstyled.
        if (startIndex == -1 || lastIndex == -1 || startIndex == lastIndex) {
            return
        }
        val spannableAmount = SpannableString(label)
        // The span covers [first space, last space), so the first space is included and the last
        // excluded. For "rate 6.00% yearly", the indices are 4 and 10, giving " 6.00%" at 12sp in
        // primaryDark.
        spannableAmount.setSpan(AbsoluteSizeSpan(12, true), startIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableAmount.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryDark)),
            startIndex,
            lastIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvExpectIncomeTip.text = spannableAmount
    }

    /**
     * 打开网页
     */
    private fun startWebPage(title: String, url: String) {
        val n = Intent(this, WebKitActivity::class.java)
        n.putExtra("url", url)
        n.putExtra("titleStr", title)
        // The title is passed both as titleStr and desc, and sharing is turned off for these
        // documents.
        n.putExtra("desc", title)
        n.putExtra("share", false)
        startActivity(n)
    }

    /**
     * Locks the amount input and both document links while a request is in flight. Every response
     * path calls it again with true.
     */
    internal fun setPageEditable(canEdit: Boolean) {
        cetAppointment.setCanEdit(canEdit)
        tvRiskBook.isEnabled = canEdit
        tvProtocol.isEnabled = canEdit
    }

    /**
     * 提交预约
     */
    private fun appointmentProduct(payPassword: String) {
        val userInfo = AppApplication.getInstance().userInfo
        val account = userInfo?.account ?: ""
        val name = userInfo?.name ?: ""
        val phone = userInfo?.phone ?: ""
        // Account, name and phone are all required fields in the request. If any is missing, the
        // user is told to log in and the screen closes.
        if (userInfo == null || account.isEmpty() || name.isEmpty() || phone.isEmpty()) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // Sent as the field's text as typed, not as the BigDecimal that
        // onConfirmAppointmentClickHandler validated.
        val appointmentAmount = cetAppointment.getText()
        val json = JsonObject().apply {
            addProperty("account", account)
            // Only the toMd5 digest of the entered password goes into the request body.
            addProperty("payPwd", payPassword.toMd5())
            addProperty("name", name)
            addProperty("phone", phone)
            addProperty("productName", productName)
            addProperty("productShortName", productShortName)
            addProperty("productCode", productCode)
            addProperty("appointmentAmount", appointmentAmount)
        }.toString()
        lbConfirmAppointment.startLoading {
            setPageEditable(false)
            WebRequest.post(
                json,
                "uc/appointmentOfflineProduct",
                onSuccess = {
                    lbConfirmAppointment.stopLoading(true) {
                        // SINGLE_TOP reuses a success screen that is already on top instead of
                        // stacking a second one.
                        val n = Intent(this, AppointmentOfflineProductSuccessActivity::class.java)
                        n.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(n)
                        // The result code 1000, clearing the field and finishAndRemoveTask run
                        // only after the delay. The setPageEditable(true) below runs before them,
                        // right after the success screen starts.
                        CommonUtil.delay(0.36f) {
                            setResult(1000)
                            cetAppointment.setText("")
                            finishAndRemoveTask()
                        }
                        setPageEditable(true)
                    }
                },
                onError = { _, errMsg ->
                    lbConfirmAppointment.stopLoading(false) {
                        // The server's error message is shown verbatim in a dialog under the
                        // appointment-failed title.
                        AppApplication.getInstance()
                            .generateCiDialog(
                                getString(R.string.productAppointmentFailed),
                                errMsg,
                                getString(R.string.iKnow)
                            )
                            .show(supportFragmentManager)
                        setPageEditable(true)
                    }
                },
                onNetError = {
                    lbConfirmAppointment.stopLoading(false) {
                        // A network state of 0 counts as offline and shows the check-network
                        // message. Any other state is taken as a server-side problem and shows the
                        // wait-for-server message.
                        val isNetworkOff = WebRequest.getNetworkState(this) == 0
                        Snacky.builder()
                            .setView(lbConfirmAppointment)
                            .setText(
                                if (isNetworkOff) {
                                    R.string.pleaseCheckNetwork
                                } else {
                                    R.string.pleaseWaitServer
                                }
                            ).error().show()
                        setPageEditable(true)
                    }
                }
            )
        }
    }

    /**
     * 数量改变
     */
    private fun appointmentAmountChangeHandler() {
        // Empty or unparseable text becomes 0, so clearing the field shows an expected income of 0
        // instead of throwing.
        val appointmentAmount = try {
            BigDecimal(cetAppointment.getText().trim())
        } catch (e: Exception) {
            BigDecimal(0)
        }
        product?.apply {
            val rateList = jsonArrayValue("gradientRate").map { array -> array.jsonObjectValue() }
            // Same half-open [min, max) tier lookup as in initData, but using the typed amount.
            // For tiers [0, 100000) at 5 and [100000, 500000) at 5.5, an amount of 100000 picks
            // 5.5.
            val matchList =
                rateList.filter { gradient ->
                    BigDecimal(gradient.stringValue("min")) <= appointmentAmount &&
                            appointmentAmount < BigDecimal(gradient.stringValue("max"))
                }
            val rate = if (matchList.isEmpty()) {
                stringValue("productRate")
            } else {
                matchList[0].stringValue("gradientRate")
            }
            tvExpectIncomeTip.text =
                String.format(getString(R.string.expectIncomeCalculateMethod), NumberUtil.formatRate(rate))
            // Computed as amount × rate × deadline ÷ 36500. For an amount of 10000, a rate of 6
            // and a deadline of 90, that is 5400000 ÷ 36500 ≈ 147.95 before NumberUtil formatting.
            val expectIncome = appointmentAmount
                .multiply(BigDecimal(rate))
                .multiply(BigDecimal(stringValue("deadline")))
                .div(BigDecimal(36500))
            tvExpectIncome.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(expectIncome.toPlainString()))
            // Restyles the rate text just reassigned above; otherwise the span would be lost on
            // each edit.
            setExpectIncomeTipTextView()
        } ?: run {
            // With no product, every edit of the amount shows this toast.
            R.string.pageArgumentsError.toast(this)
        }
    }

    /**
     * 点击风险提示书后的处理
     */
    private fun onRiskBookClickHandler() {
        // Unlike the confirm button, this link sends a logged-out user into the login flow instead
        // of only showing a toast.
        if (AppApplication.getInstance().userInfo == null) {
            AppApplication.getInstance().openLoginFlow(this)
            return
        }
        startWebPage(
            product?.jsonObjectValue("attrName")?.stringValue("riskTip") ?: getString(R.string.riskTipBook),
            "https://h5.example/products/normal/warning/RiskWarningTips.html"
        )
    }

    /**
     * 点击协议后的处理
     */
    private fun onProtocolClickHandler() {
        if (AppApplication.getInstance().userInfo == null) {
            AppApplication.getInstance().openLoginFlow(this)
            return
        }
        product?.let {
            // The contract URL comes from linkFiles.contract. When it is empty, the user is
            // pointed to the official site instead of an empty page being opened.
            val sourceUrl = it.jsonObjectValue("linkFiles").stringValue("contract")
            if (sourceUrl.isEmpty()) {
                R.string.pleaseGotoOfficialPageFindFiles.toast(this)
                return
            }
            val url =
                if (sourceUrl.contains("%s")) {
                    // Every "%s" is replaced by productCode. For example, "docs/%s" with code P001
                    // becomes "docs/P001".
                    sourceUrl.replace("%s", productCode)
                } else {
                    sourceUrl
                }
            startWebPage(it.jsonObjectValue("attrName").stringValue("productContract"), url)
        } ?: run {
            R.string.pageArgumentsError.toast(this)
        }
    }

    /**
     * 预约按钮点击后的处理
     */
    internal fun onConfirmAppointmentClickHandler() {
        if (AppApplication.getInstance().userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }
        product?.let {
            // The agreement box is checked first. The error names both documents using their
            // attrName labels.
            if (!cbAgree.isChecked) {
                Snacky.builder()
                    .setView(lbConfirmAppointment)
                    .setText(
                        String.format(
                            getString(R.string.haveToAgreeRiskWarningAndBuyContract),
                            it.jsonObjectValue("attrName").stringValue("riskTip"),
                            it.jsonObjectValue("attrName").stringValue("productContract")
                        )
                    ).error().show()
                return
            }
            val appointmentAmount = try {
                BigDecimal(cetAppointment.getText().trim())
            } catch (e: Exception) {
                BigDecimal(0)
            }
            // Catches zero, empty and unparseable input, since those all parse to 0 above.
            if (appointmentAmount <= BigDecimal(0)) {
                Snacky.builder()
                    .setView(lbConfirmAppointment)
                    .setText(R.string.inputAppointmentAmountStr)
                    .error().show()
                return
            }
            val purchaseLimitation = BigDecimal(it.stringValue("purchaseLimitation"))
            val issuanceAmount = BigDecimal(it.stringValue("issuanceAmount"))
            // The per-user limit applies only when it is below the total issuance. For example,
            // with a limit of 500000 and an issuance of 10000000, an amount of 600000 is rejected
            // and the message shows 500000 ÷ 10000 = 50.
            if (purchaseLimitation < issuanceAmount && appointmentAmount > purchaseLimitation) {
                Snacky.builder()
                    .setView(lbConfirmAppointment)
                    .setText(
                        String.format(
                            getString(R.string.buyMoneyExceedProductPurchaseLimitation),
                            NumberUtil.format(purchaseLimitation.div(BigDecimal(10000)).toPlainString(), 0)
                        )
                    ).error().show()
                return
            }
            val startAmount = BigDecimal(it.stringValue("startAmount"))
            // 金额须不低于起投金额且为递增金额的整数倍
            if (appointmentAmount < startAmount ||
                appointmentAmount.remainder(BigDecimal(it.stringValue("minTransaction"))).compareTo(BigDecimal(0)) != 0
            ) {
                val attrName = it.jsonObjectValue("attrName")
                Snacky.builder()
                    .setView(lbConfirmAppointment)
                    .setText(
                        String.format(
                            getString(R.string.buyMoneyRestrict),
                            attrName.stringValue("investmentAmount"),
                            NumberUtil.format(it.stringValue("startAmount"), 0),
                            attrName.stringValue("startAmountShort"),
                            NumberUtil.format(it.stringValue("minTransaction"), 0),
                            attrName.stringValue("incrementalAmountShort")
                        )
                    )
                    .error().show()
                return
            }
            // Reached only after every check passes. The request is sent only from the dialog
            // callback, and only for passwords that pass checkPayPassword.
            InputPayPasswordDialog()
                .apply {
                    setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
                        override fun onFinishInput(payPassword: String) {
                            if (!payPassword.checkPayPassword()) {
                                Snacky.builder()
                                    .setView(lbConfirmAppointment)
                                    .setText(R.string.payPwdTip).error().show()
                                return
                            }
                            appointmentProduct(payPassword)
                        }

                    })
                }
                .show(supportFragmentManager)
        } ?: run {
            // Shown when product is null. The login check above still runs first.
            R.string.pageArgumentsError.toast(this)
        }
    }
}
