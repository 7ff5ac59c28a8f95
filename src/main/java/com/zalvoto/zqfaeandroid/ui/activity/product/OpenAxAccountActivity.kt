/*
 * Screen for opening a personal AnXin signing account. Tapping the open-account button checks that
 * a user is logged in and that the agreement box is ticked. It then shows the button's loading
 * state and posts the account to the server. The response decides between a success dialog, which
 * closes the screen, and an error snackbar. Each outcome, including request and network errors,
 * ends the loading state. The protocol and privacy links open in WebKitActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.open_ax_account_activity.*

class OpenAxAccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initTitle and initViews, because they reach the views
        // through synthetic properties.
        setContentView(R.layout.open_ax_account_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.anXinSign)
        tvSubTitle.visibility = View.VISIBLE
        tvSubTitle.text = getString(R.string.axSignInfo)
        // The right title icon shows the customer-call glyph and dials customer service through
        // the application instance.
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener {
            finish()
        }
        itvRight.setOnClickListener {
            AppApplication.instance.callCustomerService()
        }
    }

    private fun initViews() {
        tvServiceProtocol.setOnClickListener {
            // Fast repeated taps are dropped, so only one web page opens per tap burst.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            startWebPage(getString(R.string.axServiceProtocol), "https://portal.example/anxin/protocol/serviceProtocol.html")
        }

        tvPrivacyAnnouncement.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            startWebPage(getString(R.string.axPrivacyAnnouncement), "https://portal.example/anxin/protocol/privacyAnnouncement.html")
        }

        lbOpenAccount.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // The open-account tap needs a logged-in user and the agreement checkbox ticked,
            // checked in that order. Each failed check shows an error snackbar anchored to the
            // button and stops there.
            val userInfo = AppApplication.instance.userInfo
            if (userInfo == null) {
                Snacky.builder().setView(lbOpenAccount).setText(R.string.pleaseLoginFirst).error().show()
                return@setOnClickListener
            }
            if (!cbAgree.isChecked) {
                Snacky.builder().setView(lbOpenAccount)
                        .setText(String.format(getString(R.string.haveToAgreeRiskWarningAndBuyContract), getString(R.string.serviceProtocolUn), getString(R.string.privacyAnnouncementUn))).error().show()
                return@setOnClickListener
            }
            // The request starts only inside the loading callback. The button is also passed to
            // WebRequest, and every response branch calls stopLoading on it.
            lbOpenAccount.startLoading {
                openAxSignAccount(userInfo.account)
            }
        }
    }

    // The same title is sent both as the page title and as the description, and sharing is turned
    // off for these pages.
    private fun startWebPage(title: String, url: String) {
        Intent(this, WebKitActivity::class.java).apply {
            putExtra("url", url)
            putExtra("titleStr", title)
            putExtra("desc", title)
            putExtra("share", false)
            startActivity(this)
        }
    }

    private fun openAxSignAccount(account: String?) {
        // The JSON body is built with a string template, so a null account is written as the
        // quoted text null.
        val params = """
                {
                    "account" : "$account"
                }
            """.trimIndent()
        WebRequest.post(params, "ax/openPersonalAccountInAxSign", null, lbOpenAccount, onSuccess = { it ->
            if (it[0].jsonObjectValue().booleanValue("isOpenedAxSign") == true && it[0].jsonObjectValue().stringValue("axSignUserId").isNotEmpty()) {
                // Loading stops with a success state before the dialog appears. Confirming the
                // dialog closes this screen.
                lbOpenAccount.stopLoading(true)
                AppApplication.instance.generateCiDialog(
                        getString(R.string.openAxAccountSuccessTip),
                        getString(R.string.openAxAccountSuccessSubTip),
                        getString(R.string.iKnow),
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                finish()
                            }
                        }
                ).show(supportFragmentManager)
            } else {
                Snacky.builder().setView(lbOpenAccount).setText(R.string.openAxAccountFailedTip).error().show()
                // The request and network error callbacks only stop the loading state and show no
                // message here.
                lbOpenAccount.stopLoading(false)
            }
        }, onError = { _, _ ->
            lbOpenAccount.stopLoading(false)
        }, onNetError = {
            lbOpenAccount.stopLoading(false)
        })
    }
}
