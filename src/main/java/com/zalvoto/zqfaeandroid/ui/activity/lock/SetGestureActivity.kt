/*
 * Screen where a logged-in user draws an unlock gesture twice to set it. initData closes the
 * screen if no user is logged in; otherwise it colours the GestureLockView and attaches a
 * listener. A matching second drawing saves the gesture and the enabled flag under the user's
 * account, then finishes with result 1000. A mismatch shows a red, shaking tip and reveals the
 * redraw button, whose handler resetGesture restores the starting prompt.
 */
package com.zalvoto.zqfaeandroid.ui.activity.lock

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.gesture.GestureLockView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.set_gesture_activity.*

class SetGestureActivity : BaseActivity() {

    private lateinit var shake: Animation  // 手势不一致时提示文字的抖动动画

    // Read from the intent extra "successTips"; left empty if the extra is absent.
    private var successTips = ""  // 手势密码设置成功提示

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_gesture_activity)
        initTitle()
        // Must run before initData, because the mismatch branch of the listener uses the lateinit
        // shake animation.
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.setGesture)

        itvLeft.setOnClickListener { finish() }

        tvRight.text = getString(R.string.redrawGesture)
        // INVISIBLE keeps the button's space in the title bar; it becomes visible only after a
        // mismatched second drawing.
        tvRight.visibility = View.INVISIBLE

        tvRight.setOnClickListener { resetGesture() }
    }

    private fun initViews() {
        shake = AnimationUtils.loadAnimation(this,R.anim.control_shake)
    }

    private fun initData() {
        successTips = intent.getStringExtra("successTips") ?: ""

        val userInfo = AppApplication.instance.userInfo

        // Without a user there is no account to store the gesture under, so the screen closes
        // before the view is configured.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)

            finish()

            return
        }

        AppApplication.instance.setUserHeader(sdvHead, false)

        glvMain.apply {
            setPositiveColor(ContextCompat.getColor(this@SetGestureActivity, R.color.textColorBlue))
            setNegativeColor(ContextCompat.getColor(this@SetGestureActivity, R.color.refreshNegative))

            setGestureLockListener(object : GestureLockView.GestureLockListener {
                override fun firstSetGesture(firstGesture: List<Int>) {
                    tvTip.setTextColor(ContextCompat.getColor(this@SetGestureActivity, R.color.textColorDark))
                    tvTip.setText(R.string.redrawUnlockGesture)
                }

                override fun secondSetGesture(secondGesture: List<Int>?, successSet: Boolean) {
                    if (successSet) {
                        // Points [0, 4, 8] become "0,4,8"; a null list becomes "", which is
                        // treated as an error below.
                        val gestureString = secondGesture?.joinToString(",") ?: ""

                        if (gestureString.isEmpty()) {
                            R.string.drawUnlockGestureHaveUnknowError.toast(this@SetGestureActivity)

                            finish()

                            return
                        }

                        // Both values are keyed by the account captured from userInfo when
                        // initData ran.
                        AppApplication.instance.preference.setGesture(gestureString, userInfo.account)
                        AppApplication.instance.preference.setUseGesture(true, userInfo.account)

                        successTips.toast(this@SetGestureActivity)

                        // Result code 1000 tells the caller the gesture was saved.
                        setResult(1000)
                        finish()
                    }
                    else {
                        tvTip.setTextColor(ContextCompat.getColor(this@SetGestureActivity, R.color.refreshNegative))
                        tvTip.setText(R.string.differentDrawingGesture)
                        tvTip.startAnimation(shake)
                        tvRight.visibility = View.VISIBLE
                    }
                }

                // Left empty: this screen only sets a gesture and does not verify one.
                override fun verifyGesture(isSuccess: Boolean) {

                }

                override fun fewPoints(leastPointCount: Int) {
                    // The message includes the minimum point count and is anchored to the gesture
                    // view.
                    Snacky.builder()
                            .setView(glvMain)
                            .setText(String.format(getString(R.string.gestureTooFewPoints), leastPointCount))
                            .error()
                            .show()
                }
            })
        }
    }

    // Unlike the initial INVISIBLE, GONE here removes the button from the layout.
    private fun resetGesture() {
        glvMain.setGestureFailedRedrawGesture()

        tvTip.setTextColor(ContextCompat.getColor(this, R.color.textColorDark))
        tvTip.setText(R.string.drawUnlockGesture)

        tvRight.visibility = View.GONE
    }
}
