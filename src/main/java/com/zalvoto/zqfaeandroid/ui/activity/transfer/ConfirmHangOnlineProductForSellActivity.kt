/*
 * Shows a confirmation screen for listing a held product for transfer sale, then submits that
 * listing to the server. The launching intent supplies every amount, code and label: initData
 * parses them once into the fields, checks them and fills the text views. Those same fields are
 * later read by confirmTransfer to build the request. A confirm tap first needs the agreement
 * checkbox, then a pay password from InputPayPasswordDialog, and only then posts to
 * "cr/hangOnlineProductForSell". While the request runs, setPageEditable locks the checkbox and
 * both document links, and each error path unlocks them again.
 */
package com.zalvoto.zqfaeandroid.ui.activity.transfer

import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.InputPayPasswordDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.confirm_hang_online_product_for_sell_activity.*
import java.math.BigDecimal

/**
 * Each field starts empty, zero or false and is set only in initData, so a value that is missing
 * or fails to parse keeps its default and is displayed and sent as that default.
 */
class ConfirmHangOnlineProductForSellActivity : BaseActivity() {

    private var productCode = ""
    private var contractCode = ""
    private var transferNumber = BigDecimal.ZERO
    private var transferPrice = BigDecimal.ZERO
    private var productDeserve = BigDecimal.ZERO
    private var transferCharge = BigDecimal.ZERO
    private var delegateCharge = BigDecimal.ZERO
    private var isDelegate = false
    private var contractRate = BigDecimal.ZERO
    private var productRate = BigDecimal.ZERO
    private var transferInvest = BigDecimal.ZERO
    private var holdDays = 0
    private var holdRate = BigDecimal.ZERO
    private var holdIncome = BigDecimal.ZERO
    /**
     * Holds the server-supplied label texts, read by the keys "transferPrice", "transferProfit",
     * "transferCharge", "delegateCharge" and "riskTip".
     */
    private var attrName: JsonObject = JsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_hang_online_product_for_sell_activity)
        initTitle()
        initViews()
        // initData runs last because it may call finish(), and the listeners and title are already
        // in place by then.
        initData()
    }

    private fun initTitle() {
        tvTitle.text = ""
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        tvRiskBook.setOnClickListener {
            // Taps that CommonUtil reports as a too-quick repeat are ignored, so the web page is
            // not opened twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val title = getString(R.string.riskTipBook)
            val url = "https://ucapp.exchange.example/app/products/normal/warning/RiskWarningTips.html"
            startWebPage(title, url)
        }
        tvProtocol.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val title = getString(R.string.transferProtocol)
            val url = "https://ucapp.exchange.example/app/products/normal/transfer/TransferProductAgreement.html"
            startWebPage(title, url)
        }
        lbConfirm.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onConfirmClickHandler()
        }
    }

    private fun initData() {
        productCode = intent.getStringExtra("productCode") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""
        // BigDecimal(null) throws a NullPointerException and text such as "abc" throws a
        // NumberFormatException, so the catch turns both a missing extra and a malformed extra
        // into zero.
        transferNumber = try {
            BigDecimal(intent.getStringExtra("transferNumber"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        transferPrice = try {
            BigDecimal(intent.getStringExtra("transferPrice"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        productDeserve = try {
            BigDecimal(intent.getStringExtra("productDeserve"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        transferCharge = try {
            BigDecimal(intent.getStringExtra("transferCharge"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        delegateCharge = try {
            BigDecimal(intent.getStringExtra("delegateCharge"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        // The extra must have been put as a Boolean; a missing extra falls back to false, which is
        // sent as "no".
        isDelegate = intent.getBooleanExtra("isDelegate", false)
        contractRate = try {
            BigDecimal(intent.getStringExtra("contractRate"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        productRate = try {
            BigDecimal(intent.getStringExtra("productRate"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        transferInvest = try {
            BigDecimal(intent.getStringExtra("transferInvest"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        // The extra must have been put as an Int rather than a String, otherwise getIntExtra
        // returns the default 0.
        holdDays = intent.getIntExtra("holdDays", 0)
        holdRate = try {
            BigDecimal(intent.getStringExtra("holdRate"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        holdIncome = try {
            BigDecimal(intent.getStringExtra("holdIncome"))
        } catch (ignore: Exception) {
            BigDecimal.ZERO
        }
        // If "attrName" is missing or is not a JSON object, an empty object is used in its place.
        attrName = try {
            intent.getStringExtra("attrName").toJsonObject()
        } catch (ignore: Exception) {
            JsonObject()
        }

        // Only the two codes are required; a zero price or zero charge still lets the page open.
        if (productCode.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // The screen is filled in only when this check returns true; any other result closes the
        // screen without showing figures.
        when (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)) {
            true -> {
                tvTransferPriceInfo.text = attrName.stringValue("transferPrice")
                tvTradeProfitInfo.text = attrName.stringValue("transferProfit")
                tvTransferChargeInfo.text = attrName.stringValue("transferCharge")
                tvDelegateChargeInfo.text = attrName.stringValue("delegateCharge")
                // The risk-tip label is wrapped in 《 》 book-title brackets so that it reads as the
                // name of a document.
                tvRiskBook.text = "《${attrName.stringValue("riskTip")}》"

                tvTransferPrice.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(transferPrice.toPlainString()))
                // The trade profit is transferPrice minus productDeserve; for example 105.00 −
                // 100.00 gives 5.00, and a price below productDeserve gives a negative figure.
                tvTradeProfit.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(transferPrice.subtract(productDeserve).toPlainString()))
                tvTransferCharge.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(transferCharge.toPlainString()))
                tvDelegateCharge.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(delegateCharge.toPlainString()))
                // The expected income is the price minus both charges; for example 105.00 − 1.05 −
                // 0.50 gives 103.45.
                tvTradeExpectIncome.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(transferPrice.minus(transferCharge).minus(delegateCharge).toPlainString()))
            }
            false -> {
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    private fun startWebPage(title: String, url: String) {
        // The page title is passed as both titleStr and desc, and sharing is turned off.
        startActivity(Intent(this, WebKitActivity::class.java).apply {
            putExtra("url", url)
            putExtra("titleStr", title)
            putExtra("desc", title)
            putExtra("share", false)
        })
    }

    private fun onConfirmClickHandler() {
        // The pay-password dialog appears only after the agreement box is checked; otherwise an
        // error snack is shown on the confirm button.
        if (!cbAgree.isChecked) {
            Snacky.builder().setView(lbConfirm).setText(R.string.mustAgreeTransfer).error().show()
            return
        }

        val dialog = InputPayPasswordDialog()
        dialog.setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
            override fun onFinishInput(payPassword: String) {
                // A password that fails checkPayPassword shows a tip, and no request is sent.
                if (payPassword.checkPayPassword().not()) {
                    Snacky.builder().setView(lbConfirm).setText(R.string.payPwdTip).error().show()
                    return
                }
                confirmTransfer(payPassword)
            }
        })
        dialog.show(supportFragmentManager)
    }

    private fun confirmTransfer(payPassword: String) {
        // The session is checked only at submit time, so if the user was logged out while on this
        // page, they see a toast and the screen closes.
        val userInfo = AppApplication.instance.getUserInfo()
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // Every value is sent as a JSON string, including holdDays and the flag ("yes"/"no"); the
        // password is sent only as its toMd5 hash, and a missing token becomes an empty string.
        val params = """
            {
                "hsTokenId" : "${userInfo.userHsInfo?.tokenId ?: ""}",
                "hsMemberAccount" : "${userInfo.hsMemberAccount}",
                "productCode" : "$productCode",
                "contractCode" : "$contractCode",
                "payPwd" : "${payPassword.toMd5()}",
                "isDelegate" : "${if (isDelegate) "yes" else "no"}",
                "transferAmount" : "${transferNumber.toPlainString()}",
                "transferPrice" : "${transferPrice.toPlainString()}",
                "productRate" : "${productRate.toPlainString()}",
                "contractRate" : "${contractRate.toPlainString()}",
                "transferInvest" : "${transferInvest.toPlainString()}",
                "holdDays" : "$holdDays",
                "holdRate" : "${holdRate.toPlainString()}",
                "holdIncome" : "${holdIncome.toPlainString()}"
            }
        """.trimIndent()

        // Editing is locked inside the loading callback before the post, so the checkbox and links
        // cannot change while the request is in flight.
        lbConfirm.startLoading {
            setPageEditable(false)
            WebRequest.post(params, "cr/hangOnlineProductForSell", onSuccess = { _ ->
                lbConfirm.stopLoading(true) {
                    // On success this activity does not call finish(); FLAG_ACTIVITY_CLEAR_TOP is
                    // set on the intent for the success screen.
                    startActivity(Intent(this, HangOnlineProductForSellSuccessActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    })
                }
            }, onError = { code, msg ->
                lbConfirm.stopLoading(false) {
                    // Error code 2 is handled as an invalid login. It opens a re-login dialog that
                    // passes the user's phone on to the login flow, while every other code shows
                    // the server message.
                    if (code == 2) {
                        val dialog = AppApplication.instance.generateCiDialog(getString(R.string.sensitiveOperation), getString(R.string.loginStatusWrong), getString(R.string.reLogin), getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                AppApplication.instance.openLoginFlowWithArgs(this@ConfirmHangOnlineProductForSellActivity, userInfo.phone)
                            }
                        })
                        dialog.show(supportFragmentManager)
                    } else {
                        Snacky.builder().setView(lbConfirm).setText(msg).error().show()
                    }
                    // Both error paths unlock the page so the user can try again, but the success
                    // path leaves it locked.
                    setPageEditable(true)
                }
            }, onNetError = { _ ->
                lbConfirm.stopLoading(false) {
                    // A network state of 0 is read as no connection; any other state is blamed on
                    // the server.
                    val isConnectionError = WebRequest.getNetworkState(this@ConfirmHangOnlineProductForSellActivity) == 0
                    Snacky.builder().setView(lbConfirm).setText(if (isConnectionError) R.string.pleaseCheckNetwork else R.string.pleaseWaitServer).error().show()
                    setPageEditable(true)
                }
            })
        }
    }

    /**
     * Only the checkbox and the two document links are toggled here; the confirm button's state
     * comes from its own startLoading and stopLoading calls.
     */
    private fun setPageEditable(canEdit: Boolean) {
        cbAgree.isEnabled = canEdit
        tvRiskBook.isEnabled = canEdit
        tvProtocol.isEnabled = canEdit
    }
}
