/*
 * Runs the SMS-code step of registration. It reads the phone, referrer and name extras, sends a
 * code request and starts a 60-second countdown, then checks the code once the input view reports
 * that it is complete. Sending and counting down are always called as a pair, both when the page
 * opens and on resend. The countdown subscription is kept so onDestroy can stop it. A successful
 * check forwards the extras plus the code to RegistUserActivity and then closes this task;
 * failures show a shaking error message.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.regist_code_activity.*

import java.util.Locale
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class RegistCodeActivity: BaseActivity() {

    /**
     * Loaded in initViews only after the phone check passes; both failure handlers play it on
     * tvError.
     */
    private lateinit var shake : Animation
    private var phone = ""
    private var referrer = ""
    private var name = ""
    /**
     * Holds the most recent countdown so onDestroy can unsubscribe it; it stays null until
     * countDown first runs.
     */
    private var countDownSub: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.regist_code_activity)

        initTitle()
        initViews()
    }

    override fun onDestroy() {
        countDownSub?.unsubscribe()
        super.onDestroy()
    }

    private fun initTitle() {
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            // The back icon does not leave directly. Confirming the dialog keeps the user waiting
            // for the SMS, and only the cancel button finishes the activity.
            AppApplication.instance.generateCiDialog(getString(R.string.smsSendMayDelay), null,
                    getString(R.string.waitLonger), getString(R.string.back), false,
                    object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {

                        }

                        override fun onCancelButton() {
                            super.onCancelButton()
                            finish()
                        }
                    }
            ).show(supportFragmentManager)
        }
    }

    private fun initViews() {
        phone = intent.getStringExtra("phone") ?: ""
        referrer = intent.getStringExtra("referrer") ?: ""
        name = intent.getStringExtra("name") ?: ""
        // Both requests need the phone number, so without it the page shows an argument error and
        // closes before any view is set up or any request is sent.
        if (phone.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        tvSendTip.text = String.format(
                getString(R.string.alreadySendCodeFormatStr),
                phone.toHidePhone())

        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)
        civCode.setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) {
                verifyCode(code)
            }
        })

        tvResendSms.setOnClickListener {
            // Rapid repeated taps are ignored, so one tap sends one request and starts one
            // countdown.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

            sendCode()
            countDown()
        }

        sendCode()
        countDown()
    }

    /* 发送验证码 */
    private fun sendCode() {
        tvError.visibility = View.INVISIBLE

        // The body is built by string interpolation. The two-argument callback shows the server's
        // message, and the last callback maps a network failure to networkIsDown.
        WebRequest.post("{'phone' : '$phone'}", "uc/sendRegistCode", null, null,
                false, {}, {}, {}, {
            _, msg -> sendCodeFailed(msg)
        }, {
            sendCodeFailed(getString(R.string.networkIsDown))
        })
    }

    /* 倒计时60秒 */
    private fun countDown() {
        val tStr = getString(R.string.receiveSmsTip)

        tvReceiveTip.visibility = View.VISIBLE
        tvResendSms.visibility = View.GONE

        // interval starts at 0 and take(61) keeps ticks 0 to 60, so the tip counts 60, 59, ... 0.
        // After the last tick onCompleted hides the tip and shows the resend link again.
        countDownSub = Observable.interval(0, 1,
                TimeUnit.SECONDS).take(61).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<Long>() {
            override fun onNext(t: Long) {
                // Safe calls guard against ticks that arrive when the view reference is null.
                tvReceiveTip?.text = String.format(Locale.getDefault(), tStr, (60 - t))
            }

            override fun onCompleted() {
                tvReceiveTip?.visibility = View.GONE

                tvResendSms?.visibility = View.VISIBLE
            }

            // An error restores the resend link just as completion does, so the user can still ask
            // for a new code.
            override fun onError(e: Throwable) {
                tvReceiveTip?.visibility = View.GONE

                tvResendSms?.visibility = View.VISIBLE
            }
        })
    }

    private fun sendCodeFailed(msg: String) {
        tvError.text = msg
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        tvError.startAnimation(shake)
    }

    /* 验证验证码 */
    private fun verifyCode(code: String) {
        // Input stays locked during the request; only verifyCodeFailed unlocks it, and success
        // moves on to the next screen instead.
        civCode.setCanEdit(false)

        WebRequest.post("{'phone' : '$phone', 'code' : '$code'}", "uc/verifyRegistCode",
                null, null, false, {}, {
            tvError.visibility = View.VISIBLE
            tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
            tvError.text = getString(R.string.isVerifyingCode)
        }, { json ->
            if (json[0].jsonObjectValue().booleanValue("verifyResult")) {
                tvError.visibility = View.VISIBLE
                tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
                tvError.text = getString(R.string.verifyCodeSuccess)

                val registIntent = Intent(this@RegistCodeActivity, RegistUserActivity::class.java)
                registIntent.putExtra("phone", phone)
                registIntent.putExtra("code", code) /* 验证码 */
                registIntent.putExtra("referrer", referrer) /* 推荐人 */
                registIntent.putExtra("name", name)
                startActivity(registIntent)

                // finishAndRemoveTask runs after a CommonUtil.delay of 0.36, once
                // RegistUserActivity has already been started.
                CommonUtil.delay(0.36f) {
                    finishAndRemoveTask()
                }
            } else {
                verifyCodeFailed(getString(R.string.verifyCodeInvalid))
            }
        }, { _, msg ->
            verifyCodeFailed(msg)
        }, {
            verifyCodeFailed(getString(R.string.networkIsDown))
        }
        )
    }

    /**
     * Shared by all three verification failure paths. It shows the message in the error colour,
     * clears and unlocks the input, then brings back the keyboard after a delay of 0.86.
     */
    internal fun verifyCodeFailed(msg: String) {
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        tvError.text = msg
        tvError.startAnimation(shake)

        civCode.clear()
        civCode.setCanEdit(true)

        CommonUtil.delay(0.86f) {
            ScreenUtil.showSoftKeyboard(window, this@RegistCodeActivity,
                    civCode.getEditText())

            // Focus goes back to the cleared field so the user can type a new code at once.
            civCode.getEditText().requestFocus()
        }
    }
}
