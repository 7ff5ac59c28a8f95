/*
 * Lets a user top up by bank transfer: it shows their card's last four digits and bank, copies
 * fixed transfer details to the clipboard on row taps, opens web pages in WebKitActivity and shows
 * a dialog from the main button. onCreate loads the layout, then sets up the title bar, the click
 * handlers and the card text, in that order. Handlers are attached only after the application's
 * user-step check returns true; otherwise the screen finishes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.money

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.model.BankInfo
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.fill_money_activity.*

class FillMoneyActivity: BaseActivity() {

    // Set by initData from the application's user info; it stays null if any link in that chain is
    // null, and the card line then falls back to a generic bank string.
    private var bankInfo: BankInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fill_money_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.fillMoney)
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        itvRight.setOnClickListener {AppApplication.instance.callCustomerService()}
        itvLeft.setOnClickListener {finish()}
    }

    private fun initViews() {
        // The check returns a nullable Boolean: null ends the screen through the elvis branch, and
        // false ends it at the next test.
        val checkUser = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1,1,1,1,0), false)?:run {
            finish()
            return
        }
        if (!checkUser) {
            finish()
            return
        }
        llAccountName.setOnClickListener {
            // Each handler ignores taps that CommonUtil.isFastDoubleClick flags as too quick.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // Copies a fixed string resource, not a value taken from the user's data.
            copyString(getString(R.string.transferAccountName))
        }
        llAccountNum.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            copyString(getString(R.string.transferAccountNum))
        }
        llReceiveBank.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            copyString(getString(R.string.receiveBank))
        }
        llOpenBank.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            copyString(getString(R.string.openBank))
        }
        tvSeeAnnouncement.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, WebKitActivity::class.java)
            // Sharing is off here; the transfer-steps page below turns it on and passes desc
            // instead of subTitle.
            intent.putExtra("url", "https://app.example/pages/fm/FillMoneyAnnouncement.html")
            intent.putExtra("titleStr", getString(R.string.fillMoneyAnnouncementTitle))
            intent.putExtra("subTitle", getString(R.string.fillMoneyAnnouncementSubTitle))
            intent.putExtra("share", false)
            startActivity(intent)
        }
        tvSeeTransferStep.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, WebKitActivity::class.java)
            intent.putExtra("url", "https://app.example/pages/fm/TransferMoneyStep.html")
            intent.putExtra("titleStr", getString(R.string.transferMoneyStep))
            intent.putExtra("desc", getString(R.string.transferMoneyStep))
            intent.putExtra("share", true)
            startActivity(intent)
        }
        btnGotoFillMoney.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // Only shows an informational dialog; the screen stays open.
            AppApplication.instance.generateCiDialog(getString(R.string.fillMoneySubTip), getString(R.string.pleaseDoItByYourself), getString(R.string.iKnow)).show(supportFragmentManager)
        }
    }

    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        // Falls back to an empty string, so takeLast(4) gives an empty string instead of failing;
        // "12345678" gives "5678", and a three-character number is shown whole.
        val cardNumber = userInfo?.userHsInfo?.bankCardInfo?.cardNumber?:""
        bankInfo = userInfo?.userHsInfo?.bankCardInfo?.bankInfo
        tvYourBankCard.text = String.format(getString(R.string.yourBankCardFormatStr), cardNumber.takeLast(4), bankInfo?.bankName?:getString(R.string.bank))
    }

    private fun copyString(msg: String) {
        // Trims the ends, then removes every remaining space, so " AB CD " becomes "ABCD".
        val itemMsg = msg.trim().replace(" ", "")
        // Because of the nullable cast, copying is skipped when the service is missing.
        val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
        cmb?.primaryClip = ClipData.newPlainText(null, itemMsg)
        R.string.copySuccess.toast(this)
    }

    // Hands the URL to whatever app handles ACTION_VIEW, outside WebKitActivity.
    private fun browserOpenUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    // Sets the same extras as the transfer-steps link, but with sharing off and the title reused
    // as desc.
    private fun startWebPage(title: String, url: String) {
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)
        startActivity(intent)
    }
}
