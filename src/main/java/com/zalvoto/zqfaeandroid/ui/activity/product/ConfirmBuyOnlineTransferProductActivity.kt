/*
 * Confirms the purchase of a transferred product. Three JSON objects arrive as intent string
 * extras (product, transfer, extra) and fill the page. A confirm tap checks agreement, amount and
 * balance before asking for a payment password. initData must run in onCreate before onResume,
 * since onResume colours the balance against the price held in the transfer field. The password
 * dialog calls investmentProduct, which posts the purchase while the loading button runs and
 * setPageEditable locks the side links. On success it opens the success screen under request 6001
 * and sends an in-mail request, and onActivityResult then passes that screen's result back and
 * closes this task.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.InputPayPasswordDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.LoadingButton
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.string
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.math.BigDecimal
import java.util.Date

class ConfirmBuyOnlineTransferProductActivity : BaseActivity() {

    /**
     * Parsed in initData from the product extra. It stays null if the extra is missing or is not a
     * JSON object, and every later path needs all three fields to be non-null.
     */
    private var product: JsonObject? = null
    /**
     * Parsed from the transfer extra; supplies transferPrice, transferAmount, delegationCode,
     * sellerAccount and delegateType for display and requests.
     */
    private var transfer: JsonObject? = null
    /**
     * Parsed from the extra extra; supplies leftValue, leftDays and leftRate used for the income
     * figure and both request bodies.
     */
    private var extra: JsonObject? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_buy_online_transfer_product_activity)

        this.initTitle()
        this.initViews()
        this.initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 6001, the one used to launch the success screen in investmentProduct, is
        // handled. Result 1001 is passed back unchanged, any other result becomes 1000, and in
        // both cases this activity finishes and removes its task.
        when (requestCode) {
            6001 -> {
                if (resultCode == 1001) {
                    this.setResult(1001)
                    this.finishAndRemoveTask()
                } else {
                    this.setResult(1000)
                    this.finishAndRemoveTask()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // 处理用户信息
        val userInfo = AppApplication.getInstance().getUserInfo()
        // Runs on every return to the page. A logged-out user is sent away, and otherwise the
        // balance is redrawn from the current cached user info.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            this.finish()
            return
        } else {
            this.findViewById<TextView>(R.id.tvCanUseAmount).text = String.format(
                    getString(R.string.moneyFormatStr),
                    NumberUtil.format(
                            userInfo.userHsInfo?.assetInfo?.availableAmount
                                    ?: "0"
                    )
            )
            // The balance is shown dark when it covers the transfer price and red otherwise; e.g.
            // available 9000 against price 10000 gives red. Missing values count as 0.
            this.findViewById<TextView>(R.id.tvCanUseAmount).setTextColor(
                    ContextCompat.getColor(
                            this,
                            if (BigDecimal(
                                            userInfo.userHsInfo?.assetInfo?.availableAmount
                                                    ?: "0"
                                    ) >= BigDecimal(
                                            this.transfer?.stringValue("transferPrice")
                                                    ?: "0"
                                    )
                            ) R.color.textColorDark else R.color.red
                    )
            )
        }
    }


    // ============
    // Thy Methods
    // ============


    private fun initTitle() {
        // The title comes from the titleStr extra and falls back to empty text.
        this.findViewById<TextView>(R.id.tvTitle).text = this.intent.getStringExtra("titleStr") ?: ""

        this.findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconCallCustomer)
        this.findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE

        this.findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            this.finish()
        }
        // The right icon is turned into a call icon that opens customer service.
        this.findViewById<IconTextView>(R.id.itvRight).setOnClickListener {
            AppApplication.getInstance().callCustomerService()
        }
    }

    private fun initViews() {
        // The amount field is read-only, so the amount checked on confirm is the text initData
        // wrote into it.
        this.findViewById<ClearEditText>(R.id.cetInvestment).setCanEdit(false)

        this.findViewById<LinearLayout>(R.id.llCanUseAmount).setOnClickListener {
            // Each click handler below first hides the keyboard and then drops repeated taps
            // through CommonUtil.isFastDoubleClick.
            ScreenUtil.hideSoftKeyboard(this, this.findViewById<ClearEditText>(R.id.cetInvestment).getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            AppApplication.getInstance().also {
                it.generateCiDialog(
                        getString(R.string.canGetBalanceIsNotEqualToAvailable),
                        getString(R.string.canGetBalanceIsNotEqualToAvailableTips),
                        getString(R.string.iKnow)
                ).show(this.supportFragmentManager)
            }
        }

        this.findViewById<TextView>(R.id.tvGotoFillMoney).setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, this.findViewById<ClearEditText>(R.id.cetInvestment).getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            this.onGotoFillMoneyClickHandler()
        }
        this.findViewById<TextView>(R.id.tvRiskBook).setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, this.findViewById<ClearEditText>(R.id.cetInvestment).getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            this.onRiskBookClickHandler()
        }
        this.findViewById<TextView>(R.id.tvProtocol).setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, this.findViewById<ClearEditText>(R.id.cetInvestment).getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            this.onProtocolClickHandler()
        }

        this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, this.findViewById<ClearEditText>(R.id.cetInvestment).getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // The confirm handler is deferred through CommonUtil.delay instead of running inside
            // the click itself.
            CommonUtil.delay(0.16f) {
                this.onConfirmInvestmentClickHandler()
            }
        }
    }

    private fun initData() {
        // 初始化数据
        this.product = try {
            // Any exception from parsing a missing or malformed extra, or from asJsonObject on a
            // non-object, is caught and turned into null.
            JsonParser().parse(this.intent.getStringExtra("product")).asJsonObject
        } catch (e: Exception) {
            null
        }
        this.transfer = try {
            JsonParser().parse(this.intent.getStringExtra("transfer")).asJsonObject
        } catch (e: Exception) {
            null
        }
        this.extra = try {
            JsonParser().parse(this.intent.getStringExtra("extra")).asJsonObject
        } catch (e: Exception) {
            null
        }

        // All three objects are required. Otherwise the page closes with an error toast, which is
        // what makes the non-null assertions below hold.
        if (this.product == null || this.transfer == null || this.extra == null) {
            R.string.pageInitArgumentsError.toast(this)
            this.finish()
            return
        }

        // attrName supplies the label texts for the product name, expected income, risk book
        // title, button text and amount hint.
        val attrObject = this.product!!.jsonObjectValue("attrName")
        // 设置内容
        this.findViewById<TextView>(R.id.tvProductNameInfo).text = attrObject?.stringValue("productName") + "："
        this.findViewById<TextView>(R.id.tvExpectIncomeInfo).text = attrObject?.stringValue("expectIncome") + "："
        this.findViewById<TextView>(R.id.tvRiskBook).text = "《" + attrObject?.stringValue("riskTip") + "》"
        this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).setText(String.format(
                getString(R.string.confirmFormatStr),
                attrObject?.stringValue("investment")
        ))
        this.findViewById<ClearEditText>(R.id.cetInvestment).setHint(String.format(
                getString(R.string.productTransferPriceFormatStr),
                attrObject?.stringValue("transferPrice")
        ))

        this.findViewById<TextView>(R.id.tvProductName).text = this.product?.stringValue("productShortName")

        // Formatted without grouping, so the later BigDecimal parse in
        // onConfirmInvestmentClickHandler gets plain digits rather than separator characters.
        this.findViewById<ClearEditText>(R.id.cetInvestment).setText(
                NumberUtil.format(this.transfer?.stringValue("transferPrice") ?: "0", useGroup = false)
        )

        // Expected income is the remaining value minus the transfer price. For example, leftValue
        // 10500 and transferPrice 10000 show 500 with the yuan unit, and the same difference is
        // sent as leftIncome in investmentProduct.
        this.findViewById<TextView>(R.id.tvExpectIncome).text = NumberUtil.format(
                BigDecimal(this.extra?.stringValue("leftValue") ?: "0").subtract(
                        BigDecimal(
                                this.transfer?.stringValue("transferPrice") ?: "0"
                        )
                ).toPlainString()
        ) + " 元"
    }


    /**
     * 打开一个外部网页
     */
    private fun startWebPage(title: String, url: String) {
        // Opens WebKitActivity with the title used as both title and description, and with sharing
        // turned off.
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)
        startActivity(intent)
    }





    /**
     * Reached from the pay-password dialog once the password passes checkPayPassword. It re-checks
     * login and page arguments, builds the request body, and posts it with separate handlers for
     * success, a server failure carrying a code and message, and a request error.
     */
    private fun investmentProduct(payPassword: String) {
        val userInfo = AppApplication.getInstance().getUserInfo()

        val memberAccount = userInfo?.hsMemberAccount ?: ""
        // -999L and empty strings mark absent values, so the single check below catches any
        // missing login field.
        val userId = userInfo?.userHsInfo?.userId ?: -999L
        val tokenId = userInfo?.userHsInfo?.tokenId ?: ""

        if (userInfo == null || memberAccount.isEmpty() || userId == -999L || tokenId.isEmpty()) {
            R.string.pleaseLoginFirst.toast(this)
            this.finish()
            return
        }

        if (this.product == null || this.transfer == null || this.extra == null) {
            R.string.pageArgumentsError.toast(this)
            this.finish()
            return
        }
        val product = this.product!!
        val transfer = this.transfer!!
        val extra = this.extra!!

        // This is the same difference as the expected-income label; e.g. 10500 minus 10000 gives
        // "500".
        val leftIncome = BigDecimal(
                extra.stringValue("leftValue") ?: "0"
        ).subtract(
                BigDecimal(transfer.stringValue("transferPrice") ?: "0")
        ).toPlainString()

        // The body is built as JSON text from string templates. The password goes out as its MD5
        // hash via toMd5, and leftDays is read as an int.
        val params = """
            {
                "buyerAccount" : "${userInfo.account}",
                "buyerMemberAccount" : "$memberAccount",
                "delegationCode" : "${transfer.stringValue("delegationCode")}",
                "transferAmount" : "${transfer.stringValue("transferAmount")}",
                "transferPrice" : "${transfer.stringValue("transferPrice")}",
                "payPsw" : "${payPassword.toMd5()}",
                "hsTokenId" : "$tokenId",
                "leftDays" : "${extra.intValue("leftDays")}",
                "leftRate" : "${extra.stringValue("leftRate")}",
                "leftIncome" : "$leftIncome"
            }
        """.trimIndent()


        // Captured once so every period in the filter below is compared against the same instant.
        val nowDate = Date()
        this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).startLoading {
            // The side links stay disabled until one of the three handlers re-enables them inside
            // its stopLoading block.
            this.setPageEditable(false)
            WebRequest.post(
                    params, "cr/buyOnlineTransferProduct", null, null, false, {}, {}, { _ ->
                this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).stopLoading(true) {
                    // The shown balance is lowered locally by the transfer price instead of being
                    // fetched again, using the user info read at the start of this method. For
                    // example, 12000 minus 10000 shows 2000.
                    this.findViewById<TextView>(R.id.tvCanUseAmount).text = String.format(
                            getString(R.string.moneyFormatStr),
                            NumberUtil.format(
                                    (BigDecimal(
                                            userInfo.userHsInfo?.assetInfo?.availableAmount
                                                    ?: "0"
                                    ) - BigDecimal(transfer.stringValue("transferPrice") ?: "0")).toPlainString()
                            )
                    )

                    // Request code 6001 ties this launch to onActivityResult, which finishes this
                    // page with the success screen's result.
                    this.startActivityForResult(
                            Intent(this, BuyOnlineTransferProductSuccessActivity::class.java).also {
                                it.putExtra("attrName", product.jsonObjectValue("attrName").toString())
                                // Only periods whose end date is after now are passed on. A period
                                // with no end value, or one for which toDateObj gives null, falls
                                // back to now, which is not after now, so it is dropped.
                                it.putExtra("leftPeriods", JsonArray().let {ja ->
                                    product.jsonArrayValue("periods").map { it.jsonObjectValue() }.filter {
                                        (it.stringValue("end")?.toDateObj() ?: nowDate).after(nowDate)
                                    }.forEach { ja.add(it) }

                                    ja
                                }.toString())
                                it.putExtra("productEndTime", product.stringValue("productEndTime"))
                                it.putExtra("payMethod", product.stringValue("payMethod"))

                                it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                            },
                            6001
                    )

                    // 发送站内信
                    val inmailParams = """
                        {
                            "productCode" : "${product.stringValue("productCode")}",
                            "sellerAccount" : "${transfer.stringValue("sellerAccount")}",
                            "buyerAccount" : "${userInfo.account}",
                            "transferPrice" : "${transfer.stringValue("transferPrice")}",
                            "transferAmount" : "${transfer.stringValue("transferAmount")}",
                            "lastDeadline" : "${extra.intValue("leftDays")}",
                            "lastRate" : "${extra.stringValue("leftRate")}",
                            "expectIncome" : "$leftIncome",
                            "isDelegate" : "${transfer.stringValue("delegateType")?.equals("sellDelegate")}"
                        }
                    """.trimIndent()

                    // Only the body and path are passed here, so no outcome of this request is
                    // handled and it does not affect the flow.
                    WebRequest.post(
                            inmailParams, "li/sendBuyOnlineTransferProductSuccessInmail"
                    )

                    // 清空输入.
                    CommonUtil.delay(0.36f) {
                        // Once the field is cleared, a second confirm on this page parses empty
                        // text as 0 and fails the amount check.
                        this.findViewById<ClearEditText>(R.id.cetInvestment).setText("")
                    }

                    this.setPageEditable(true)
                }
            }, { code, message ->
                this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).stopLoading(false) {
                    // Code 2 is treated as a login problem and offers re-login with the user's
                    // phone. Any other code shows the server message in an info dialog.
                    if (code == 2) {
                        AppApplication.getInstance().also {
                            it.generateCiDialog(
                                    getString(R.string.sensitiveOperation),
                                    getString(R.string.loginStatusWrong),
                                    getString(R.string.reLogin),
                                    getString(R.string.cancel),
                                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                                        override fun onConfirmButton() {
                                            AppApplication.getInstance().openLoginFlowWithArgs(this@ConfirmBuyOnlineTransferProductActivity, userInfo.phone)
                                        }
                                    }
                            ).show(this.supportFragmentManager)
                        }
                    } else {
                        AppApplication.getInstance().also {
                            it.generateCiDialog(
                                    getString(R.string.transferProductGetFailed),
                                    message,
                                    getString(R.string.iKnow)
                            ).show(this.supportFragmentManager)
                        }
                    }

                    this.setPageEditable(true)
                }
            }, { _ ->
                this.findViewById<LoadingButton>(R.id.lbConfirmInvestment).stopLoading(false) {
                    // A network state of 0 from WebRequest.getNetworkState picks the check-network
                    // text; every other state shows the wait-for-server text.
                    Snacky.builder().setView(this.findViewById<LoadingButton>(R.id.lbConfirmInvestment)).setText(
                            if (WebRequest.getNetworkState(this) == 0) R.string.pleaseCheckNetwork else R.string.pleaseWaitServer
                    ).error().show()

                    this.setPageEditable(true)
                }
            })
        }
    }

    /**
     * Toggles only the four side links; the confirm button and the agreement checkbox are not
     * touched here.
     */
    fun setPageEditable(canEdit: Boolean) {
        this.findViewById<LinearLayout>(R.id.llCanUseAmount).isEnabled = canEdit

        this.findViewById<TextView>(R.id.tvGotoFillMoney).isEnabled = canEdit
        this.findViewById<TextView>(R.id.tvRiskBook).isEnabled = canEdit
        this.findViewById<TextView>(R.id.tvProtocol).isEnabled = canEdit
    }


    private fun onGotoFillMoneyClickHandler() {
        // A null result leads to the login flow, false stops silently, and true continues. The int
        // array is passed to checkUserUndoneSteps exactly as given.
        when (AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 1, 1, 1, 0), true)) {
            null -> {
                AppApplication.getInstance().openLoginFlow(this)
                return
            }
            false -> return
            true -> {
            }
        }

        val userInfo = AppApplication.getInstance().getUserInfo()

        // If the bank card needs activation, the user gets an explanatory dialog instead of the
        // recharge page.
        if (userInfo?.userHsInfo?.bankCardInfo?.isNeedActive == true) {
            AppApplication.getInstance().also {
                it.generateCiDialog(
                        getString(R.string.canNotUseShortCutAnyMore),
                        getString(R.string.canNotUseShortCutAnyMoreTip),
                        getString(R.string.iKnow)).show(
                        this.supportFragmentManager
                )
            }

            return
        }

        AppApplication.getInstance().openFillMoneyPage(this, true)
    }

    private fun onRiskBookClickHandler() {
        // Same gate as recharge but with a different step array. The page title falls back to a
        // string resource when attrName has no riskTip.
        when (AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)) {
            null -> {
                AppApplication.getInstance().openLoginFlow(this)
                return
            }
            false -> return
            true -> {
            }
        }

        this.startWebPage(
                this.product?.jsonObjectValue("attrName")?.string("riskTip") ?: getString(R.string.riskTipBook),
                "https://app.finance-portal.example/portal/products/normal/warning/RiskWarningTips.html"
        )
    }

    private fun onProtocolClickHandler() {
        // The protocol page opens without any login or step gate.
        this.startWebPage(
                getString(R.string.transferProtocol),
                "https://app.finance-portal.example/portal/products/normal/transfer/TransferProductAgreement.html"
        )
    }

    /**
     * Checks run in a fixed order, and each failure shows a message and stops: login, page
     * arguments, agreement checkbox, positive amount, and amount not above balance. Only after all
     * of them pass does the pay-password dialog open.
     */
    fun onConfirmInvestmentClickHandler() {
        val userInfo = AppApplication.getInstance().getUserInfo()
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        if (this.product == null || this.transfer == null || this.extra == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // 1.是否同意风险及转让协议
        if (!this.findViewById<CheckBox>(R.id.cbAgree).isChecked) {
            Snacky.builder().setView(this.findViewById<LoadingButton>(R.id.lbConfirmInvestment)).setText(
                    String.format(
                            getString(R.string.haveToAgreeRiskWarningAndTransferProtocol),
                            this.product!!.jsonObjectValue("attrName")?.stringValue("riskTip")
                    )
            ).error().show()
            return
        }
        // 2.投资金额是否合理
        val buyMoney = try {
            // Text that does not parse as a number, including an empty field, becomes 0 and so
            // fails the next check.
            BigDecimal(this.findViewById<ClearEditText>(R.id.cetInvestment).getText()?.trim()?.toString() ?: "0")
        } catch (e: Exception) {
            BigDecimal(0)
        }
        if (buyMoney <= BigDecimal(0)) {
            Snacky.builder().setView(this.findViewById<LoadingButton>(R.id.lbConfirmInvestment)).setText(
                    String.format(
                            getString(R.string.pleaseInputBuyMoney),
                            this.product!!.jsonObjectValue("attrName")?.stringValue("transferPrice")
                    )
            ).error().show()
            return
        }
        // For example, amount 10000 with 9000 available stops here. A missing balance counts as 0,
        // so it rejects any positive amount.
        if (buyMoney > BigDecimal(userInfo.userHsInfo?.assetInfo?.availableAmount ?: "0")) {
            // 转让金额不能超过账户余额。
            Snacky.builder().setView(this.findViewById<LoadingButton>(R.id.lbConfirmInvestment)).setText(
                    String.format(
                            getString(R.string.buyMoneyExceedAccountBalance),
                            this.product!!.jsonObjectValue("attrName")?.stringValue("transferPrice")
                    )
            ).error().show()
            return
        }

        // 3.调用支付密码输入
        // 交互输入支付密码
        InputPayPasswordDialog().also {
            it.setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
                override fun onFinishInput(payPassword: String) {
                    // A password that fails checkPayPassword shows a tip, and investmentProduct is
                    // not called.
                    if (!payPassword.checkPayPassword()) {
                        Snacky.builder().setView(this@ConfirmBuyOnlineTransferProductActivity.findViewById<LoadingButton>(R.id.lbConfirmInvestment)).setText(
                                R.string.payPwdTip
                        ).error().show()
                        return
                    }

                    // 开始去转入
                    investmentProduct(payPassword)
                }
            })
        }.show(this.supportFragmentManager)
    }


}
