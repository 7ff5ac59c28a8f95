/*
 * Confirms the logged-in user's real name and certificate number before the fund-account opening
 * continues. initViews registers the screen in the app's open-fund-account flow and fills two
 * locked fields from the shared user info. If that info is missing or incomplete, it closes the
 * screen. onResume runs on each return and reacts to a transferred-account flag from the intent.
 * When the flag is set, it drops the user info and offers a re-login. Otherwise it shows an age
 * hint. The next-step button checks the same age window again before it opens
 * OpenFundAccountActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.real

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.LoadingButton
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

class ConfirmRealInfoActivity : BaseActivity() {
    
    /**
     * Refreshed from the intent on every onResume, not only once at creation.
     */
    private var transferredAccount = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_real_info_activity)
        initTitle()
        initViews()
    }
    
    override fun onResume() {
        super.onResume()
        transferredAccount = intent.getBooleanExtra("transferredAccount", false)
        if (transferredAccount) {
            // The cached user is cleared before the dialog is shown, so later reads of userInfo
            // see null until a new login.
            AppApplication.instance.userInfo = null
            AppApplication.instance.generateCiDialog(
                    getString(R.string.transferredAccountInfo),
                    getString(R.string.transferredAccountSubInfo),
                    getString(R.string.reLogin),
                    getString(R.string.cancel), false,
                    object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            // A callback is handed to the login flow that closes the
                            // open-fund-account flow.
                            AppApplication.instance.openLoginFlow(this@ConfirmRealInfoActivity, false) {
                                AppApplication.instance.closeOpenFundAccountFlow()
                            }
                        }
                        
                        override fun onCancelButton() {
                            super.onCancelButton()
                            AppApplication.instance.closeOpenFundAccountFlow()
                        }
                    }
            ).show(supportFragmentManager)
        } else {
            // With no user info the age falls back to 0, which is outside the window, so the "not
            // qualified" hint is shown.
            var age = AppApplication.instance.userInfo?.getUserAge() ?: 0
            // The check is inclusive: ages 18 and 70 pass, while 17 and 71 fail.
            if (age > 70 || age < 18) { //不在比特定区间内
                findViewById<TextView>(R.id.tvOpenFundAccountTip).text = getString(R.string.ageNotQualifiedOpenFundAccount)
                findViewById<TextView>(R.id.tvOpenFundAccountTip).setTextColor(ContextCompat.getColor(this, R.color.primaryNormal))
            } else {
                findViewById<TextView>(R.id.tvOpenFundAccountTip).text = getString(R.string.onlyOneStepBeforeOpenFundAccount)
                findViewById<TextView>(R.id.tvOpenFundAccountTip).setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
            }
        }
    }
    
    private fun initTitle() {
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { AppApplication.instance.closeOpenFundAccountFlow() }
    }
    
    private fun initViews() {
        // The screen is registered in the flow before the checks below, so it is added even when
        // it finishes right away.
        AppApplication.instance.openFundAccountFlow.add(this)
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // Both the name and the certificate number must be non-empty, or the screen finishes with
        // an error toast.
        if (userInfo.name.isEmpty() || userInfo.certNo.isEmpty()) {
            R.string.preStepArgumentsError.toast(this)
            finish()
            return
        }
        findViewById<ClearEditText>(R.id.cetName).setText(userInfo.name)
        findViewById<ClearEditText>(R.id.cetName).isEnabled = false
        findViewById<ClearEditText>(R.id.cetCertNo).isEnabled = false
        // An 18-character number is grouped 6-4-4-4 for display, so "ABCDEF1234567890XY" shows as
        // "ABCDEF 1234 5678 90XY". Any other length is shown unchanged.
        if (userInfo.certNo.length == 18) {
            findViewById<ClearEditText>(R.id.cetCertNo).setText("${userInfo.certNo.substring(0, 6)} ${userInfo.certNo.substring(6, 10)} ${userInfo.certNo.substring(10, 14)} ${userInfo.certNo.substring(14)}")
        } else {
            findViewById<ClearEditText>(R.id.cetCertNo).setText(userInfo.certNo)
        }
        findViewById<LoadingButton>(R.id.lbNextStep).setOnClickListener {
            // Taps that CommonUtil treats as rapid repeats are ignored.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // The age comes from the userInfo object captured in initViews, not from whatever
            // AppApplication holds at tap time.
            var age = userInfo.getUserAge()
            if (age > 70 || age < 18) { //不在比特定区间内
                // Out-of-range ages get a one-button dialog whose confirm closes the whole
                // open-fund-account flow.
                AppApplication.instance.generateCiDialog(
                        getString(R.string.ageNotQualifiedOpenFundAccount),
                        getString(R.string.ageNotQualifiedOpenFundAccountTip),
                        getString(R.string.iKnow),
                        null, false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                AppApplication.instance.closeOpenFundAccountFlow()
                            }
                        }
                ).show(supportFragmentManager)
            } else {
                val intent = Intent(this, OpenFundAccountActivity::class.java)
                startActivity(intent)
            }
        }
    }
    
}
