/*
 * Builds the security settings screen, with a title bar whose left icon closes the page and three
 * rows that each open another screen. A row click is dropped when CommonUtil.isFastDoubleClick
 * reports a repeat. Before doing anything else, the login and pay password rows call
 * AppApplication.checkUserUndoneSteps and send the user to the login flow when it returns null.
 * The pay password row also stops when the check returns false. Otherwise it picks between
 * modifying the password and setting it for the first time, based on
 * userInfo.alreadySetPayPassword.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.content.Intent
import android.os.Bundle

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.lock.AppLockActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyLoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil

import kotlinx.android.synthetic.main.security_settings_activity.*

class SecuritySettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.security_settings_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.securitySettings)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        llLoginPwd.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onLoginPwdClickHandler()
        }

        llPayPwd.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onPayPwdClickHandler()
        }
        
        llLock.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            Intent(this, AppLockActivity::class.java).apply {
                // CLEAR_TOP reuses an AppLockActivity already in the task by clearing the
                // activities above it, rather than stacking a second copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(this)
            }
        }
    }

    private fun onLoginPwdClickHandler() {
        // Only a null result redirects to login. Any other result, true or false, goes on to open
        // the modify login password screen.
        val undoneSteps = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(0, 0, 0, 0, 0), true)
        
        if (undoneSteps == null) {
            AppApplication.instance.openLoginFlow(this, false)
            return
        }

        Intent(this, ModifyLoginPasswordActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(this)
        }
    }

    private fun onPayPwdClickHandler() {
        val undoneSteps = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)

        if (undoneSteps == null) {
            AppApplication.instance.openLoginFlow(this, false)
            return
        }
        // Unlike the login password row, a false result ends the click here without opening any
        // screen.
        if (undoneSteps == false) return

        // Inside run, this is the user info, so the activity must be named as
        // this@SecuritySettingsActivity wherever a Context is needed.
        AppApplication.instance.userInfo!!.run {
            if (alreadySetPayPassword) {
                Intent(this@SecuritySettingsActivity, ModifyPayPasswordActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(this)
                }
            } else {
                AppApplication.instance.openSetPayPasswordPage(this@SecuritySettingsActivity)
            }
        }

    }
}
