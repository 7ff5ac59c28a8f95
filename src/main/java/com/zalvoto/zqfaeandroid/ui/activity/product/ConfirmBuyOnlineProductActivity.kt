/*
 * Runs the confirm-purchase screen for one online product. It reads the product JSON, code and
 * names from the launching Intent and fills the labels from the product's attrName texts. It
 * recomputes the tier rate and expected income each time the amount field changes. The confirm
 * button runs a fixed chain of checks, then a pay-password dialog, then investmentProduct. That
 * method sends the order through WebRequest.hsGet and, on success, opens
 * BuyOnlineProductSuccessActivity and closes this task. The product, code and names are set once
 * in initData and read by every handler, while the login data and available balance are read fresh
 * from AppApplication each time.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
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
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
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
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.confirm_buy_online_product_activity.*
import java.math.BigDecimal
import java.util.Date

// 产品确认认购页面
class ConfirmBuyOnlineProductActivity : BaseActivity() {

    var titleStr: String = ""

    var productCode = ""

    var productName = ""

    var productShortName = ""

    /**
     * Parsed from the "product" extra in initData and left null when that parse fails, in which
     * case initData closes the page; every later handler still checks it before use.
     */
    var product: JsonObject? = null

    /**
     * Loaded in initViews and played on the balance row whenever the typed amount exceeds the
     * available balance.
     */
    private lateinit var shake: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_buy_online_product_activity)
        initTitle()
        initViews()
        // initViews runs before initData so the shake animation and listeners exist before the
        // labels are filled; initData may finish the page when the Intent extras are incomplete.
        initData()
    }

    override fun onResume() {
        super.onResume()

        // Login and balance are checked on every resume rather than once, so returning from
        // another page shows the current state; with no user the page closes.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // A missing asset chain shows as 0; the same availableAmount is compared with the typed
        // amount in investmentAmountChangeHandler and onConfirmInvestmentClickHandler.
        tvCanUseAmount.text =
            String.format(getString(R.string.moneyFormatStr), NumberUtil.format(userInfo.userHsInfo?.assetInfo?.availableAmount ?: "0"))
    }

    // 初始化顶部
    private fun initTitle() {
        tvTitle.text = intent.getStringExtra("titleStr") ?: ""

        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE

        itvLeft.setOnClickListener {
            finish()
        }

        itvRight.setOnClickListener {
            AppApplication.instance.callCustomerService()
        }
    }

    // 初始化控件
    private fun initViews() {
        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)

        // Requests numeric input from the custom field; text that still fails BigDecimal parsing
        // is treated as 0 by both amount handlers.
        cetInvestment.setInputType(InputType.TYPE_CLASS_NUMBER)

        llCanUseAmount.setOnClickListener {
            // Each click handler first hides the keyboard and then drops the click if
            // CommonUtil.isFastDoubleClick reports a repeat, so a double tap does not open two
            // dialogs or pages.
            ScreenUtil.hideSoftKeyboard(this, cetInvestment.getEditText())

            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

            val dialog = AppApplication.instance.generateCiDialog(
                info = getString(R.string.canGetBalanceIsNotEqualToAvailable),
                subInfo = getString(R.string.canGetBalanceIsNotEqualToAvailableTips),
                confirm = getString(R.string.iKnow)
            )

            dialog.show(supportFragmentManager)
        }

        tvGotoFillMoney.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetInvestment.getEditText())

            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onGotoFillMoneyClickHandler()
        }

        tvRiskBook.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetInvestment.getEditText())

            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onRiskBookClickHandler()
        }

        tvProtocol.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetInvestment.getEditText())

            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onProtocolClickHandler()
        }

        lbConfirmInvestment.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetInvestment.getEditText())

            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // The confirm handler is deferred through CommonUtil.delay after the keyboard is
            // hidden; all validation and the password dialog happen inside
            // onConfirmInvestmentClickHandler.
            CommonUtil.delay(0.16f) {
                onConfirmInvestmentClickHandler()
            }
        }

        cetInvestment.addTextChangedListener(object : TextWatcher {
            // Every edit reruns the colour, rate and income calculation, including the clearing of
            // the field after a successful purchase.
            override fun afterTextChanged(s: Editable?) { investmentAmountChangeHandler() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    // 传递数据填充UI
    private fun initData() {
        product = try {
            // Any failure here, such as a missing extra or JSON that is not an object, is caught
            // and leaves product null, so the check below closes the page.
            JsonParser().parse(intent.getStringExtra("product")).asJsonObject
        } catch (e: Exception) {
            null
        }
        productCode = intent.getStringExtra("productCode") ?: ""
        productName = intent.getStringExtra("productName") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""

        // All four extras are required, and empty strings count as missing.
        if (product == null || productCode.isEmpty() || productName.isEmpty() || productShortName.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // Every label text comes from the product's attrName object, so the wording on this page
        // arrives with the product data.
        product?.run {
            val attrName = jsonObjectValue("attrName")

            tvProductNameInfo.text = "${attrName.stringValue("productName")}："
            tvExpectIncomeInfo.text = "${attrName.stringValue("expectIncome")}："
            cetInvestment.setHint(String.format(getString(R.string.inputFormatStr), attrName.stringValue("investmentAmount")))

            tvRiskBook.text = "《${attrName.stringValue("riskTip")}》"
            tvProtocol.text = "《${attrName.stringValue("productContract")}》"

            lbConfirmInvestment.setText(String.format(getString(R.string.confirmFormatStr), attrName.stringValue("investment")))

            tvProductName.text = productShortName

            // Shows the start amount and step with zero decimals, the same two values the confirm
            // handler enforces as investmentAmount >= startAmount and a zero remainder by
            // minTransaction.
            tvProductTip.text = String.format(
                getString(R.string.productStartAmountTip),
                NumberUtil.format(stringValue("startAmount"), 0),
                attrName.stringValue("startAmountShort"),
                NumberUtil.format(stringValue("minTransaction"), 0),
                attrName.stringValue("incrementalAmountShort")
            )

            val rateJsonArray = jsonArrayValue("gradientRate")
            // Selects the gradient tier that an amount of 0 falls into, using min <= 0 < max; with
            // tiers [0, 50000) and [50000, 100000) the first is picked. With no match the flat
            // productRate stays.
            val list = rateJsonArray.map{ it.jsonObjectValue() }.filter { BigDecimal(it.stringValue("min")) <= BigDecimal(0) && BigDecimal(0) < BigDecimal(it.stringValue("max")) }

            var productRate = stringValue("productRate")
            if (list.isNotEmpty()) {
                productRate = list[0].stringValue("gradientRate")
            }

            tvExpectIncomeTip.text = String.format(getString(R.string.expectIncomeCalculateMethod), NumberUtil.formatRate(productRate))
            // Reapplies the span styling because the assignment just above replaced the text with
            // a plain string.
            setExpectIncomeTipTextView()
        }
    }

    // 二次设置预计年收益率文本普通字体样式
    private fun setExpectIncomeTipTextView() {
        val incomeText = tvExpectIncomeTip.text.toString()
        if (incomeText.trim().isEmpty()) return


        // The styled range runs from the first space up to, but not including, the last space; for
        // the text "A 4.50% B" that is indices 1 to 7, covering " 4.50%".
        val spaceStart = incomeText.indexOf(" ")
        val spaceEnd = incomeText.lastIndexOf(" ")

        // Nothing is styled unless the text has at least two spaces at different positions.
        if ((spaceStart == -1 || spaceEnd == -1) || (spaceStart == spaceEnd)) return

        val ss = SpannableString(incomeText)
        // The size 12 is in dp because the second argument is true.
        ss.setSpan(AbsoluteSizeSpan(12, true), spaceStart, spaceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryDark)), spaceStart, spaceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvExpectIncomeTip.text = ss
    }

    // 跳转web外层容器
    private fun startWebPage(title: String, url: String) {
        // Opens the shared web container with sharing turned off; the title is passed both as
        // titleStr and as desc.
        val intent = Intent(this, WebKitActivity::class.java)

        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)

        startActivity(intent)
    }

    // 接口方法 -> 认购产品
    private fun investmentProduct(payPassword: String) {
        // Login details are read again at submit time; -999 is only the fallback this method tests
        // for a missing userId, and any missing field shows a login prompt and closes the page.
        val userInfo = AppApplication.instance.userInfo
        val loginAccount = userInfo?.account?: ""
        val hsMemberAccount = userInfo?.hsMemberAccount ?: ""
        val userId = userInfo?.userHsInfo?.userId ?: -999L
        val tokenId = userInfo?.userHsInfo?.tokenId ?: ""

        if (userInfo == null || loginAccount.isEmpty() || hsMemberAccount.isEmpty() || userId == -999L || tokenId.isEmpty()) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        val product = this.product
        if (product == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // The same raw field text is sent as both delegateNum and delegateAmount, and is reused
        // for the local balance update and the success message request below.
        val investmentAmount = cetInvestment.getText()
        // The request body is built by string interpolation, and the password goes in only after
        // toMd5.
        val params = """
            {
                "loginAccount" : "$hsMemberAccount",
                "delegateNum" : "$investmentAmount",
                "delegateAmount" : "$investmentAmount",
                "productName" : "$productName",
                "userId" : "$userId",
                "payPassword" : "${payPassword.toMd5()}",
                "productCode" : "$productCode",
                "token_id" : "$tokenId",
                "channel" : "ApplyDelegationRequest"
            }
        """.trimIndent()

        // Inputs are locked while the request runs and unlocked again at the end of each of the
        // three outcome callbacks, inside stopLoading.
        lbConfirmInvestment.startLoading {
            setPageEditable(false)

            WebRequest.hsGet(
                params,
                onSuccess = { _ ->
                    lbConfirmInvestment.stopLoading(true) {
                        // The balance label is lowered locally by the bought amount without
                        // fetching the account again; for example, 20000 available and 5000 bought
                        // shows 15000.
                        tvCanUseAmount.text = String.format(
                            getString(R.string.moneyFormatStr),
                            NumberUtil.format((BigDecimal(userInfo.userHsInfo?.assetInfo?.availableAmount ?: "0") - BigDecimal(investmentAmount.toString())).toPlainString()
                        ))

                        // SINGLE_TOP reuses a success page already at the top of the stack; the
                        // product's attrName, periods, end time and pay method are passed as
                        // strings for it to show.
                        startActivity(Intent(this, BuyOnlineProductSuccessActivity::class.java).apply {
                            this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("attrName", product.jsonObjectValue("attrName").toString())
                            putExtra("periods", product.jsonArrayValue("periods").toString())
                            putExtra("productEndTime", product.stringValue("productEndTime"))
                            putExtra("payMethod", product.stringValue("payMethod"))
                        })

                        // After a CommonUtil.delay the page reports result 1000 to its caller,
                        // clears the amount (which fires the text watcher) and closes its whole
                        // task.
                        CommonUtil.delay(0.36f) {
                            setResult(1000)
                            cetInvestment.setText("")
                            finishAndRemoveTask()
                        }

                        val sendParams = """
                            {
                                "productCode" : "$productCode",
                                "sendToAccount" : "$loginAccount",
                                "buyDate" : "${Date().toDateStr()}",
                                "buyAmount" : "$investmentAmount"
                            }
                        """.trimIndent()

                        // Asks the server to send a purchase message to the login account; no
                        // callbacks are passed, so its outcome does not affect this page.
                        WebRequest.post(sendParams, fUrl = "li/sendBuyOnlineProductSuccessInmail")

                        setPageEditable(true)
                    }
                },
                onError = { code, message ->
                    lbConfirmInvestment.stopLoading(false) {
                        // Error code "2" is treated as an expired login session, and its dialog
                        // can start the login flow with the user's phone number; any other code
                        // shows the server's message.
                        if (code == "2") {
                            // 登陆状态失效，提示重新登录
                            val dialog = AppApplication.instance.generateCiDialog(
                                info = getString(R.string.sensitiveOperation),
                                subInfo = getString(R.string.loginStatusWrong),
                                confirm = getString(R.string.reLogin),
                                cancel = getString(R.string.cancel),
                                listener = object : CenterInfoDialog.SimpleKeyListener() {
                                    override fun onConfirmButton() {
                                        AppApplication.instance.openLoginFlowWithArgs(this@ConfirmBuyOnlineProductActivity, userInfo.phone)
                                    }
                                }
                            )

                            dialog.show(supportFragmentManager)
                        } else {
                            // 其他错误
                            AppApplication.instance.generateCiDialog(
                                info = getString(R.string.productGetFailed),
                                subInfo = message,
                                confirm = getString(R.string.iKnow)
                            ).show(supportFragmentManager)
                        }
                        setPageEditable(true)
                    }
                },
                onNetError = { _ ->
                    lbConfirmInvestment.stopLoading(false) {
                        // A network state of 0 shows the check-your-network text; any other state
                        // shows the wait-for-server text.
                        val networkState = WebRequest.getNetworkState(this)
                        Snacky.builder()
                            .setView(lbConfirmInvestment)
                            .setText(if (networkState == 0) R.string.pleaseCheckNetwork else R.string.pleaseWaitServer)
                            .error()
                            .show()
                        setPageEditable(true)
                    }
                }
            )
        }
    }

    // 页面的可编辑性设置
    internal fun setPageEditable(canEdit: Boolean) {
        // Only the amount field and the four tappable rows change here; the confirm button is left
        // as it is.
        cetInvestment.setCanEdit(canEdit)

        llCanUseAmount.isEnabled = canEdit

        tvGotoFillMoney.isEnabled = canEdit
        tvRiskBook.isEnabled = canEdit
        tvProtocol.isEnabled = canEdit
    }

    // 去充值 点击事件
    private fun onGotoFillMoneyClickHandler() {
        // A null result from checkUserUndoneSteps opens the login flow, and false stops here; only
        // true goes on to the bank-card check and the top-up page.
        val userNeedDoneStep = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 1, 1, 1, 0), interceptedAndOpenNextStep = true)
        if (userNeedDoneStep == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (userNeedDoneStep == false) {
            return
        }

        val bankCardInfo = AppApplication.instance.userInfo?.userHsInfo?.bankCardInfo
        // A bank card flagged isNeedActive blocks the top-up page and shows an explanatory dialog
        // instead.
        if (bankCardInfo?.isNeedActive == true) {
            AppApplication.instance.generateCiDialog(
                info = getString(R.string.canNotUseShortCutAnyMore),
                subInfo = getString(R.string.canNotUseShortCutAnyMoreTip),
                confirm = getString(R.string.iKnow)
            ).show(supportFragmentManager)
        } else {
            AppApplication.instance.openFillMoneyPage(this, true)
        }
    }

    // 风险说明书 点击事件
    private fun onRiskBookClickHandler() {
        // The document links use a different step mask from top-up but handle null and false the
        // same way.
        val userNeedDoneStep = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), interceptedAndOpenNextStep = true)
        if (userNeedDoneStep == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (userNeedDoneStep == false) {
            return
        }

        val riskWarningUrl = "https://app.exchange.example/products/normal/warning/RiskWarningTips.html"
        // The page title falls back to the built-in risk book name when the product has no riskTip
        // value.
        val riskBookName = ((product?.jsonObjectValue("attrName")?.stringValue("riskTip")) ?: getString(R.string.riskTipBook))
        startWebPage(riskBookName, riskWarningUrl)
    }

    // 协议 点击事件
    private fun onProtocolClickHandler() {
        val userNeedDoneStep = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), interceptedAndOpenNextStep = true)
        if (userNeedDoneStep == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        } else if (userNeedDoneStep == false) {
            return
        }

        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // The contract URL comes from linkFiles.contract; an empty value shows a toast and opens
        // nothing.
        var protocolUrl = product?.jsonObjectValue("linkFiles")?.stringValue("contract") ?: ""
        if (protocolUrl.isEmpty()) {
            R.string.canNotFindFile.toast(this)
            return
        }

        // A "%s" placeholder is replaced by the product code, so a template ending "code=%s" with
        // code P001 becomes "code=P001"; URLs without it are used as given.
        if (protocolUrl.contains("%s")) {
            protocolUrl = protocolUrl.replace("%s", productCode)
        }

        val contractName = product?.jsonObjectValue("attrName")?.stringValue("productContract") ?: ""

        startWebPage(contractName, protocolUrl)
    }

    // 认购金额输入框内容发生变化时
    private fun investmentAmountChangeHandler() {
        // Empty or unparsable text counts as 0, so clearing the field resets the income to zero.
        val investmentAmount = try {
            BigDecimal(cetInvestment.getText().trim().toString())
        } catch (e: Exception) {
            BigDecimal(0)
        }

        val account = AppApplication.instance.userInfo
        val canUseAmount = BigDecimal(account?.userHsInfo?.assetInfo?.availableAmount ?: "0")

        // Exceeding the balance only warns with red text and a shake; the purchase is blocked
        // later in the confirm handler.
        if (investmentAmount > canUseAmount) {
            cetInvestment.setTextColor(Color.RED)
            llCanUseAmount.startAnimation(shake)
        } else {
            cetInvestment.setTextColor(ContextCompat.getColor(this, R.color.textColorDark))
        }


        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        val rateJsonArray = product?.jsonArrayValue("gradientRate")
        // The tier is chosen by the typed amount, with min inclusive and max exclusive; with tiers
        // [0, 50000) and [50000, 100000), an amount of 50000 falls in the second. When several
        // tiers match, the first in array order wins.
        val list = rateJsonArray?.map { it.jsonObjectValue() }?.filter { BigDecimal(it.stringValue("min")) <= investmentAmount && investmentAmount < BigDecimal(it.stringValue("max")) }
        // No matching tier, or no gradientRate array at all, falls back to the flat productRate
        // and then to 0.
        val rate = list?.run {
            if (isEmpty()) {
                product?.stringValue("productRate") ?: "0"
            } else {
                firstOrNull()?.stringValue("gradientRate") ?: "0"
            }
        } ?: product?.stringValue("productRate") ?: "0"
        tvExpectIncomeTip.text = String.format(getString(R.string.expectIncomeCalculateMethod), NumberUtil.formatRate(rate))

        val income = investmentAmount * BigDecimal(rate)
        val period = product?.stringValue("deadline") ?: "0"
        // Expected income is amount × rate × deadline ÷ 36500. For 10000 at rate 4.5 and deadline
        // 180 that is 8100000 ÷ 36500, about 221.9, with the final rounding left to the imported
        // div extension.
        val netIncome = (income * BigDecimal(period)) / BigDecimal(36500)

        tvExpectIncome.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(netIncome.toPlainString()))

        setExpectIncomeTipTextView()
    }

    // 确认认购 点击事件
    internal fun onConfirmInvestmentClickHandler() {
        // 判断是否已登录
        val account = AppApplication.instance.userInfo
        // The checks below run in a fixed order and stop at the first failure, each showing its
        // own snack bar: login, product data, agreement box, positive amount, balance, remaining
        // quota, purchase limit, then start amount and step.
        if (account == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        if (product == null) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        // 判断是否阅读勾选相关协议
        if (!cbAgree.isChecked) {
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(
                    getString(R.string.haveToAgreeRiskWarningAndBuyContract),
                    product?.jsonObjectValue("attrName")?.stringValue("riskTip"),
                    product?.jsonObjectValue("attrName")?.stringValue("productContract")
                ))
                .error()
                .show()

            return
        }

        // Unparsable text becomes 0, which the next check rejects.
        val investmentAmount = try {
            BigDecimal(cetInvestment.getText().trim().toString())
        } catch (e: Exception) {
            BigDecimal(0)
        }

        // 认购金额不为零
        if (investmentAmount <= BigDecimal(0)) {
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(getString(R.string.pleaseInputBuyMoney), product?.jsonObjectValue("attrName")?.stringValue("investmentAmount")))
                .error()
                .show()
            return
        }

        // 认购金额不得超过账户余额
        val assetAvailableAmount = BigDecimal(account.userHsInfo?.assetInfo?.availableAmount ?: "0")
        if (investmentAmount > assetAvailableAmount) {
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(getString(R.string.buyMoneyExceedAccountBalance), product?.jsonObjectValue("attrName")?.stringValue("investmentAmount")))
                .error()
                .show()
            return
        }

        // 认购金额不得超过产品剩余可认购金额
        val buyRemainAmount = BigDecimal(product?.stringValue("buyRemainAmount") ?: "0")
        if (investmentAmount > buyRemainAmount) {
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(getString(R.string.buyMoneyExceedRemainCanBuy), product?.jsonObjectValue("attrName")?.stringValue("investmentAmount"), product?.jsonObjectValue("attrName")?.stringValue("leftAmount")))
                .error()
                .show()
            return
        }

        // 认购金额不得超过某值
        val purchaseLimitation = BigDecimal(product?.stringValue("purchaseLimitation") ?: "0")
        val issuanceAmount = BigDecimal(product?.stringValue("issuanceAmount") ?: "0")
        // The per-purchase limit applies only when it is below the total issuance. With a limit of
        // 500000 and an issuance of 10000000, an amount of 600000 is rejected, and the message
        // shows the limit divided by 10000, here 50.
        if (purchaseLimitation < issuanceAmount && investmentAmount > purchaseLimitation) {
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(getString(R.string.buyMoneyExceedProductPurchaseLimitation), NumberUtil.format((purchaseLimitation / BigDecimal(10000)).toPlainString(), 0)))
                .error()
                .show()
            return
        }

        // 认购金额判断是否满足输入要求
        val startAmount = BigDecimal(product?.stringValue("startAmount") ?: "0")
        // Passes when the amount reaches startAmount and is an exact multiple of minTransaction;
        // with start 10000 and step 1000, 15000 passes and 15500 fails with remainder 500.
        if (investmentAmount >= startAmount && (investmentAmount % BigDecimal(product?.stringValue("minTransaction") ?: "0")).compareTo(BigDecimal(0)) == 0) {
            // 通过
        } else {
            // 不通过
            Snacky.builder()
                .setView(lbConfirmInvestment)
                .setText(String.format(
                    getString(R.string.buyMoneyRestrict),
                    product?.jsonObjectValue("attrName")?.stringValue("investmentAmount"),
                    NumberUtil.format(product?.stringValue("startAmount") ?: "0", 0),
                    product?.jsonObjectValue("attrName")?.stringValue("startAmountShort"),
                    NumberUtil.format(product?.stringValue("minTransaction") ?: "0", 0),
                    product?.jsonObjectValue("attrName")?.stringValue("incrementalAmountShort")
                ))
                .error()
                .show()
            return
        }

        // 输入成功之后弹窗输入支付密码（资金密码）
        val inputPayPwdDialog = InputPayPasswordDialog()
        // The entered password must pass checkPayPassword before investmentProduct is called; a
        // failing one shows a hint and submits nothing.
        inputPayPwdDialog.setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
            override fun onFinishInput(payPassword: String) {
                if (!payPassword.checkPayPassword()) {
                    Snacky.builder()
                        .setView(lbConfirmInvestment)
                        .setText(R.string.payPwdTip)
                        .error()
                        .show()
                    return
                }

                investmentProduct(payPassword)
            }
        })
        inputPayPwdDialog.show(supportFragmentManager)
    }
}
