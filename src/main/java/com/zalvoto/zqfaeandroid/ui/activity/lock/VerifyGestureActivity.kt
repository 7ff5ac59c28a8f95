/*
 * Shows a gesture-lock screen for the logged-in user and checks the drawn pattern against the one
 * stored in preferences for that account. onCreate sets up the title bar, then initData reads
 * intent extras into fields. Those fields later decide how the back key behaves and what
 * verifyGestureSuccess does once the pattern matches. A match either clears the stored gesture and
 * returns result 1001, opens SetGestureActivity, or just returns result 1000. With no logged-in
 * user, or no usable stored gesture, the screen shows a toast and finishes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.lock

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.gesture.GestureLockView
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

class VerifyGestureActivity : BaseActivity() {
    /**
     * Time of the last back press that showed the exit hint; starts at 0, so the first press
     * always counts as outside the window.
     */
    private var exitTime: Long = 0
    private var successTips: String = ""
    private var deleteGesture: Boolean = false
    private var startSetGesturePage: Boolean = false
    private var openFingerPrint: Boolean = false
    /**
     * 是否可以点击返回键关闭页面
     */
    private var canBackClose = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verify_gesture_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Back gets special handling only when canBackClose is false; otherwise every key goes to the
     * default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (canBackClose)
            return super.onKeyUp(keyCode, event)
        else {
            return when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP && !canBackClose) {
                        // Two-press exit: a release at time t shows the hint, and another at
                        // t+1500 exits the whole app. One at t+2500 shows the hint again and
                        // restarts the window.
                        if (System.currentTimeMillis() - exitTime > 2000) {
                            R.string.pressBackAgain2Exit.toast(this)
                            exitTime = System.currentTimeMillis()
                            true
                        } else {
                            AppApplication.instance.exit()
                            super.onKeyUp(keyCode, event)
                        }
                    } else {
                        super.onKeyUp(keyCode, event)
                    }
                }
                else -> super.onKeyUp(keyCode, event)
            }
        }
    }

    private fun initTitle() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.verifyGesture)
        val itvLeft = findViewById<IconTextView>(R.id.itvLeft)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
    }

    private fun initData() {
        // Missing extras default to a plain check that allows back and shows no success toast.
        successTips = intent.getStringExtra("successTips") ?: ""
        deleteGesture = intent.getBooleanExtra("deleteGesture", false)
        startSetGesturePage = intent.getBooleanExtra("startSetGesturePage", false)
        openFingerPrint = intent.getBooleanExtra("openFingerPrint", false)
        canBackClose = intent.getBooleanExtra("canBackClose", true)
        AppApplication.instance.userInfo?.let {
            val tbTitle = findViewById<Toolbar>(R.id.tbTitle)
            // INVISIBLE keeps the toolbar's space but hides its close button when back may not
            // close the screen.
            tbTitle.visibility = if (canBackClose) View.VISIBLE else View.INVISIBLE
            val tvSwitchCurrentUser = findViewById<TextView>(R.id.tvSwitchCurrentUser)
            tvSwitchCurrentUser.visibility = if (deleteGesture) View.INVISIBLE else View.VISIBLE
            val sdvHead = findViewById<SimpleDraweeView>(R.id.sdvHead)
            AppApplication.instance.setUserHeader(sdvHead, false)
            val gesture = AppApplication.instance.preference.getGesture(it.account)
            // The stored gesture is comma-separated point indices, and fewer than four parts
            // counts as unset. For example, "0,1,2" splits into 3 parts and the screen finishes.
            if (gesture.isEmpty() || gesture.split(",").size < 4) {
                R.string.initUserGesture.toast(this)
                finish()
            } else {
                val glvMain = findViewById<GestureLockView>(R.id.glvMain)
                glvMain.setPositiveColor(ContextCompat.getColor(this, R.color.textColorBlue))
                glvMain.setNegativeColor(ContextCompat.getColor(this, R.color.refreshNegative))
                // Each part goes through toInt, so a non-numeric part throws
                // NumberFormatException.
                glvMain.setRightGesture(gesture.split(",").map { it.toInt() })
                glvMain.setGestureLockListener(object : GestureLockView.SimpleGestureLockListener() {
                    override fun fewPoints(leastPointCount: Int) {
                        super.fewPoints(leastPointCount)
                        // The message is formatted with the minimum point count reported by the
                        // view.
                        Snacky.builder().setView(findViewById(R.id.glvMain)).setText(String.format(getString(R.string.gestureTooFewPoints), leastPointCount)).error().show()
                    }

                    override fun verifyGesture(isSuccess: Boolean) {
                        if (isSuccess) {

                            if (successTips.isNotEmpty()) {
                                successTips.toast(this@VerifyGestureActivity)
                            }
                            // Here `it` is the UserInfo from the outer let, not a listener
                            // argument.
                            verifyGestureSuccess(it)
                        } else {
                            Snacky.builder().setActivity(this@VerifyGestureActivity).setText(R.string.gesturePwdIsWrong).error().show()
                        }
                    }
                })
                // Switching user turns off and clears this account's gesture, drops the in-memory
                // user, opens the main screen, then finishes after CommonUtil.delay. Quick repeat
                // taps are ignored.
                findViewById<TextView>(R.id.tvSwitchCurrentUser).setOnClickListener { _ ->
                    if (CommonUtil.isFastDoubleClick()){
                        return@setOnClickListener
                    }
                    AppApplication.instance.preference.setUseGesture(false, it.account)
                    AppApplication.instance.preference.setGesture("", it.account)
                    AppApplication.instance.userInfo = null
                    AppApplication.instance.startMainActivity(this)
                    CommonUtil.delay(0.36f) {
                        finish()
                    }
                }
            }
        } ?: run {
            R.string.pleaseLoginFirst.toast(this)
            finish()
        }
    }

    private fun verifyGestureSuccess(userInfo: UserInfo) {
        // deleteGesture is checked first, so it wins if startSetGesturePage is also true.
        if (deleteGesture) {
            AppApplication.instance.preference.setGesture("", userInfo.account)
            AppApplication.instance.preference.setUseGesture(false, userInfo.account)
            val intent = Intent()
            intent.putExtra("openFingerPrint", openFingerPrint)
            // Result code 1001 plus the openFingerPrint extra let the caller tell a deletion apart
            // from a plain verification, which returns 1000.
            setResult(1001, intent)
            finish()
        } else if (startSetGesturePage) {
            // The new screen gets a success message to show once the gesture has been reset.
            val intent = Intent(this@VerifyGestureActivity, SetGestureActivity::class.java)
            intent.putExtra("successTips", getString(R.string.modifyGestureSuccess))
            startActivity(intent)
            setResult(1000)
            finish()
        } else {
            setResult(1000)
            finish()
            // Called after finish so this exit uses the scale animations instead of the default
            // transition.
            overridePendingTransition(R.anim.activity_scale_slient, R.anim.activity_scale_out)
        }
    }

}
