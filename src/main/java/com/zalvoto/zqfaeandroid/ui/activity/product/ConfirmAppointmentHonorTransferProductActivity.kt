/*
 * Shows a confirmation screen for reserving an offline transfer of a product, filled from three
 * JSON strings passed in the launching intent. onCreate sets up the title bar and click handlers,
 * then initData parses the product, transfer and extra objects into fields that every later step
 * reads, and closes the screen if any of them is missing. Tapping confirm checks login, the
 * agreement box and the shown amount, then opens a pay-password dialog; valid input leads to a
 * POST built from all three objects. On success a result screen is started for a result, and its
 * answer is passed back to this screen's caller before this screen finishes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.InputPayPasswordDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.LoadingButton
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.string
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.math.BigDecimal

class ConfirmAppointmentHonorTransferProductActivity : BaseActivity() {

    /**
     * Parsed from the "product" intent extra; supplies the names and product code for the request
     * and the "attrName" object whose values serve as on-screen labels. Null when the extra cannot
     * be parsed as a JSON object.
     */
    private var product: JsonObject? = null
    /**
     * Parsed from the "transfer" intent extra; only delegationCode and contractCode are read, and
     * only when building the request.
     */
    private var transfer: JsonObject? = null
    /**
     * Parsed from the "extra" intent extra; holds transferPrice, leftValue, leftDays and leftRate,
     * used both for display and for the request.
     */
    private var extra: JsonObject? = null

    // 初始化
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_appointment_honor_transfer_product_activity)

        initTitle()
        initViews()
        initData()
    }

    /**
     * Only the success screen, launched with request code 8001, is handled here. A 1001 result
     * from it is forwarded to this screen's caller as 1001, and any other result as 1000. In both
     * cases the task is removed, so the caller sees a single outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 8001) {
            if (resultCode == 1001) {
                setResult(1001)
                finishAndRemoveTask()
            } else {
                setResult(1000)
                finishAndRemoveTask()
            }
        }
    }

    // 初始化标题
    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.apply)
        findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconCallCustomer)
        findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE

        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
        findViewById<IconTextView>(R.id.itvRight).setOnClickListener { AppApplication.instance.callCustomerService() }
    }

    // 初始化视图
    private fun initViews() {
        // The amount field is read-only. Its text comes from extra's transferPrice in initData,
        // and the confirm handler reads the amount back from this field.
        findViewById<ClearEditText>(R.id.cetAppointment).setCanEdit(false)

        findViewById<TextView>(R.id.tvRiskBook).setOnClickListener {
            // Each handler ignores rapid repeat taps, so one tap cannot open a web page or the
            // password dialog twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onRiskBookClickHandler()
        }
        findViewById<TextView>(R.id.tvProtocol).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onProtocolClickHandler()
        }
        findViewById<LoadingButton>(R.id.lbConfirmApply).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onConfirmApplyClickHandler()
        }
    }

    // 初始化数据
    private fun initData() {
        // Each parse is wrapped, so a missing extra or text that is not a JSON object leaves the
        // field null instead of throwing. The null check below then closes the screen.
        product = try {
            JsonParser().parse(intent.getStringExtra("product")).asJsonObject
        } catch (e: Exception) {
            null
        }
        transfer = try {
            JsonParser().parse(intent.getStringExtra("transfer")).asJsonObject
        } catch (e: Exception) {
            null
        }
        extra = try {
            JsonParser().parse(intent.getStringExtra("extra")).asJsonObject
        } catch (e: Exception) {
            null
        }

        // Local copies of the nullable fields let Kotlin smart-cast them to non-null after the
        // check.
        val product = this.product
        val extra = this.extra
        if (product == null || transfer == null || extra == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        if (product != null && extra != null) {
            // Label texts come from the product's attrName object, each followed by a full-width
            // colon.
            val attrJson = product.jsonObjectValue("attrName")
            findViewById<TextView>(R.id.tvProductNameInfo).text = "${attrJson.stringValue("productName")}："
            findViewById<TextView>(R.id.tvExpectIncomeInfo).text = "${attrJson.stringValue("expectIncome")}："
            findViewById<TextView>(R.id.tvRiskBook).text = "《${attrJson.stringValue("riskTip")}》"
            findViewById<LoadingButton>(R.id.lbConfirmApply).setText(getString(R.string.confirmAppointment))

            val cet = findViewById<ClearEditText>(R.id.cetAppointment)
            cet.setHint("产品${attrJson.stringValue("transferPrice")}")

            findViewById<TextView>(R.id.tvProductName).text = product.stringValue("productShortName")
            // The price is formatted with useGroup = false because the confirm handler parses this
            // text as a BigDecimal, and any unparsable text becomes zero there.
            findViewById<ClearEditText>(R.id.cetAppointment).setText(
                NumberUtil.format(extra.stringValue("transferPrice"), useGroup = false)
            )
            // Expected income is leftValue minus transferPrice. For example, leftValue 10500 and
            // transferPrice 10000 give 500, which is then formatted into moneyFormatStr. The same
            // difference is sent as leftIncome in the request.
            findViewById<TextView>(R.id.tvExpectIncome).text = String.format(
                getString(R.string.moneyFormatStr),
                NumberUtil.format(
                    BigDecimal(extra.stringValue("leftValue")).subtract(BigDecimal(extra.stringValue("transferPrice"))).toPlainString()
                )
            )
        }
    }

    // 开始Web页面
    private fun startWebPage(title: String, url: String) {
        // The given title is passed both as the page title and as its description, and sharing is
        // turned off.
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)
        startActivity(intent)
    }

    // 预约荣誉版线下转让产品
    private fun appointmentHonorTransferProduct(payPassword: String) {
        // Login and the page arguments are checked again here. If either is missing, a toast is
        // shown and the screen closes.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        val product = this.product
        val transfer = this.transfer
        val extra = this.extra
        if (product == null || transfer == null || extra == null) {
            R.string.pageArgumentsError.toast(this)
            finish()
            return
        }
        // The body is built from string templates. The pay password is sent only as its MD5 hash,
        // leftDays is read as an int, and leftIncome is the same leftValue minus transferPrice
        // difference shown on screen.
        val jsonRequest = """
            {
                "buyerAccount" : "${userInfo.account}",
                "buyerMemberAccount" : "${userInfo.hsMemberAccount}",
                "productName" : "${product.stringValue("productName")}",
                "productShortName" : "${product.stringValue("productShortName")}",
                "productCode" : "${product.stringValue("productCode")}",
                "delegationCode" : "${transfer.stringValue("delegationCode")}",
                "contractCode" : "${transfer.stringValue("contractCode")}",
                "transferPrice" : "${extra.stringValue("transferPrice")}",
                "payPsw" : "${payPassword.toMd5()}",
                "leftDays" : "${extra.intValue("leftDays")}",
                "leftRate" : "${extra.stringValue("leftRate")}",
                "leftIncome" : "${BigDecimal(extra.stringValue("leftValue")).subtract(BigDecimal(extra.stringValue("transferPrice"))).toPlainString()}"
            }
        """.trimIndent()

        // The request runs inside the button's loading state, and the two document links are
        // disabled until a callback enables them again.
        findViewById<LoadingButton>(R.id.lbConfirmApply).startLoading {
            setPageEditable(false)
            WebRequest.post(jsonRequest, "cr/appointmentOfflineTransferProduct", onSuccess = { _ ->
                startActivityForResult(Intent(this, AppointmentHonorTransferProductSuccessActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 8001)
                CommonUtil.delay(0.36f) { findViewById<ClearEditText>(R.id.cetAppointment).setText("") }
                setPageEditable(true)
            }, onError = { _, errMsg ->
                findViewById<LoadingButton>(R.id.lbConfirmApply).stopLoading(false) {
                    // On a server error the button first stops loading; its callback then shows a
                    // dialog with the server's message and enables the links again.
                    AppApplication.instance.generateCiDialog(getString(R.string.productAppointmentFailed), errMsg, getString(R.string.iKnow)).show(supportFragmentManager)
                    setPageEditable(true)
                }
            }, onNetError = { _ ->
                findViewById<LoadingButton>(R.id.lbConfirmApply).stopLoading(false) {
                    // A network state of 0 means there is no connection
                    Snacky.builder().setView(findViewById<LoadingButton>(R.id.lbConfirmApply)).setText(if (WebRequest.getNetworkState(this) == 0) R.string.pleaseCheckNetwork else R.string.pleaseWaitServer).error().show()
                    setPageEditable(true)
                }
            })
        }
    }

    // 设置可编辑
    internal fun setPageEditable(canEdit: Boolean) {
        // Only the two document links are toggled; the checkbox and the confirm button are left as
        // they are.
        findViewById<TextView>(R.id.tvRiskBook).isEnabled = canEdit
        findViewById<TextView>(R.id.tvProtocol).isEnabled = canEdit
    }


    // 风险提示书点击处理
    private fun onRiskBookClickHandler() {
        // checkUserUndoneSteps yields null, true or false. Null opens the login flow and returns,
        // false just returns, and only true goes on to open the risk page.
        val state = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true) ?: run {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!state) return
        val product = this.product
        // The title falls back to the riskTipBook string when product, its attrName object or that
        // object's riskTip value is missing.
        startWebPage(
            (if (product == null) null else product.jsonObjectValue("attrName"))?.let { it.string("riskTip") }
                ?: getString(R.string.riskTipBook),
            "https://app.example/products/normal/warning/RiskWarningTips.html"
        )
    }

    // 协议点击处理
    private fun onProtocolClickHandler() {
        startWebPage(getString(R.string.transferProtocol), "https://app.example/products/normal/transfer/HonorTransferProductAgreement.html")
    }

    // 确认预约点击处理
    private fun onConfirmApplyClickHandler() {
        // Checks run in this order: login, page arguments, the agreement checkbox, then the
        // amount. Any failure shows a message and returns before the password dialog opens.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }
        val product = this.product
        if (product == null || transfer == null || extra == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }
        if (!findViewById<CheckBox>(R.id.cbAgree).isChecked) {
            Snacky.builder().setView(findViewById<LoadingButton>(R.id.lbConfirmApply)).setText(
                String.format(getString(R.string.haveToAgreeRiskWarningAndTransferProtocol), product.jsonObjectValue("attrName").stringValue("riskTip"))
            ).error().show()
            return
        }
        // Text that is not a number counts as zero, so an empty or malformed field ends in the
        // amount message below.
        val amount = try {
            BigDecimal(findViewById<ClearEditText>(R.id.cetAppointment).getText())
        } catch (e: Exception) {
            BigDecimal(0)
        }
        // Zero or negative amounts are rejected, and the message is filled with the product's
        // transferPrice label.
        if (amount <= BigDecimal(0)) {
            Snacky.builder().setView(findViewById<LoadingButton>(R.id.lbConfirmApply)).setText(String.format(getString(R.string.pleaseInputBuyMoney), product.jsonObjectValue("attrName").stringValue("transferPrice"))).error().show()
            return
        }
        val idpsd = InputPayPasswordDialog()
        idpsd.setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
            override fun onFinishInput(payPassword: String) {
                // Input that fails checkPayPassword shows payPwdTip, and no request is sent.
                if (!payPassword.checkPayPassword()) {
                    Snacky.builder().setView(findViewById<LoadingButton>(R.id.lbConfirmApply)).setText(R.string.payPwdTip).error().show()
                    return
                }
                // Only a password that passes the check reaches the request method, which repeats
                // the login and argument checks before posting.
                appointmentHonorTransferProduct(payPassword)
            }
        })
        idpsd.show(supportFragmentManager)
    }
}
