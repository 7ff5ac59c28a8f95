/*
 * Shows the user's profile summary and opens an edit screen for the head image, real-name info,
 * invite code, email or location. onCreate sets up the title and row clicks, then finishes the
 * activity unless the user step check passes. onResume reloads the displayed values from
 * AppApplication's userInfo, so edits made on the opened screens show up on return.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.content.Intent
import android.os.Bundle
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.personal_info_activity.*

class PersonalInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.personal_info_activity)

        initTitle()
        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to this screen, not only at creation, which keeps the head image,
        // email and location current after they are edited.
        updateData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.personalInfo)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        llHead.setOnClickListener {
            // Ignores a rapid second tap so the same screen is not opened twice.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            val intent = Intent(this, SetHeadActivity::class.java)
            // CLEAR_TOP: if the target activity already sits in the task, the activities above it
            // are closed and it is brought back instead of a second copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        llRealInfo.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            val intent = Intent(this, RealInfoActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        llInviteQrCode.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            val intent = Intent(this, InviteCodeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        llEmail.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            val intent = Intent(this, SetEmailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        llLocation.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            val intent = Intent(this, SetLocationActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    private fun initData() {
        // A null or false result closes the screen; because finish is called during onCreate,
        // onResume and its updateData call are then not reached.
        val b = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false);
        if (b == null) {
            this.finish()
            return
        } else if (!b) {
            this.finish()
            return
        }
    }

    private fun updateData() {
        val userInfo = AppApplication.getInstance().userInfo
        // Without a logged-in user there is nothing to show, so the screen asks for login and
        // closes.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            this.finish()
            return
        }

        AppApplication.getInstance().setUserHeader(sdvHead, false)

        // An empty value shows a not-yet-filled placeholder rather than a blank line; location
        // below follows the same rule.
        if (userInfo.email.isEmpty()) {
            tvEmail.text = getString(R.string.dontFillInYet)
        } else {
            tvEmail.text = userInfo.email
        }
        if (userInfo.location.isEmpty()) {
            tvLocation.text = getString(R.string.dontFillInYet)
        } else {
            tvLocation.text = userInfo.location
        }
    }
}
