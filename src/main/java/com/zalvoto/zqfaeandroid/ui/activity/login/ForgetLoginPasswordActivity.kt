/*
 * Runs the SMS step of resetting a forgotten login password. It reads a phone number from the
 * launching intent, asks the server to send a code, and runs a 60-second countdown before offering
 * a resend link. When the code is fully typed it is posted for verification. On success it opens
 * ResetLoginPasswordActivity with the phone and code and later removes its own task. On failure it
 * shakes an error label, clears the input and reopens the keyboard. The countdown subscription is
 * kept so onDestroy can stop it.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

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

import java.util.Locale
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ForgetLoginPasswordActivity : BaseActivity() {
    /**
     * Taken from the "phone" extra in initViews; empty means the page cannot work and closes. It
     * is put verbatim into both request bodies and passed on to the reset screen.
     */
    var phone = ""

    /**
     * Loaded in initViews only after the phone check passes, so both failure handlers depend on
     * initViews having reached that point before they run.
     */
    private lateinit var shake : Animation

    /**
     * Holds only the latest countdown; the resend link that would replace it stays hidden while a
     * countdown is running.
     */
    private var countDownSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forget_login_password_activity)
        initTitle()
        initViews()
    }

    override fun onDestroy() {
        // Stops interval ticks after the activity is gone, so they no longer update its views.
        countDownSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun initTitle() {
        // Back does not leave directly: it shows a dialog saying the SMS may be delayed. Its
        // cancel callback finishes the activity, while its confirm callback does nothing, so the
        // user stays on this page.
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val instance = AppApplication.instance
                val cid = instance.generateCiDialog(
                        getString(R.string.smsSendMayDelay),
                        null,
                        getString(R.string.waitLonger),
                        getString(R.string.back), false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onCancelButton() {
                                super.onCancelButton()

                                finish()
                            }

                            override fun onConfirmButton() {}
                        })
                cid.show(supportFragmentManager)
            }
        })
    }

    private fun initViews() {
        phone = intent.getStringExtra("phone") ?: ""
        // With no phone there is nothing to send, so it shows a toast and finishes; the return
        // skips the rest of the setup.
        if (phone.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvSendTip).text = String.format(getString(R.string.alreadySendCodeFormatStr), phone.toHidePhone())

        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)

        // Verification starts as soon as the code input reports complete input; there is no
        // separate submit step.
        findViewById<MaterialCodeInputView>(R.id.civCode).setOnCompleteListener(object: MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) {
                verifyCode(code)
            }
        })
        findViewById<TextView>(R.id.tvResendSms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Ignores rapid repeat taps so two requests and two countdowns are not started
                // together.
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                sendCode()
                countDown()
            }
        })

        // Opening the page immediately sends the first code and starts the first countdown.
        sendCode()
        countDown()
    }

    private fun sendCode() {
        // Clears any earlier error before the request; with no success handler, only a failure
        // makes the label visible again.
        findViewById<TextView>(R.id.tvError).visibility = View.INVISIBLE

        WebRequest.post(
                "{'phone' : '$phone'}",
                "uc/sendForgetLoginPwdCode",
                onError = {_, msg -> sendCodeFailed(msg)},
                onNetError = { sendCodeFailed(getString(R.string.networkIsDown)) }
        )
    }
    private fun sendCodeFailed(msg : String) {
        findViewById<TextView>(R.id.tvError).text = msg
        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@ForgetLoginPasswordActivity, R.color.primaryDark))
        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).startAnimation(shake)
    }
    private fun countDown() {
        val tStr = getString(R.string.receiveSmsTip)
        findViewById<TextView>(R.id.tvReceiveTip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvResendSms).visibility = View.GONE
        // interval(0, 1s).take(61) emits 0..60, the first one at once. The label therefore reads
        // 60 down to 0 over 60 seconds, for example p0=0 gives 60 and p0=60 gives 0. onCompleted
        // then swaps the tip for the resend link.
        countDownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS).take(61).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onNext(p0: Long?) {
                        val tv = findViewById<TextView>(R.id.tvReceiveTip)
                        // findViewById can return null, so each view is checked before use.
                        if (tv != null)
                            tv.text = String.format(Locale.getDefault(), tStr, (60 - p0!!))
                    }

                    override fun onCompleted() {
                        val tv = findViewById<TextView>(R.id.tvReceiveTip)
                        if (tv != null)
                            tv.visibility = View.GONE
                        val tv2 = findViewById<TextView>(R.id.tvResendSms)
                        if (tv2 != null)
                            tv2.visibility = View.VISIBLE
                    }

                    // An error restores the resend link exactly as completion does, so the user is
                    // not left without a way to request another code.
                    override fun onError(p0: Throwable?) {
                        val tv = findViewById<TextView>(R.id.tvReceiveTip)
                        if (tv != null)
                            tv.visibility = View.GONE
                        val tv2 = findViewById<TextView>(R.id.tvResendSms)
                        if (tv2 != null)
                            tv2.visibility = View.VISIBLE
                    }
                })
    }

    private fun verifyCode(code: String) {
        // Locks the input while the request is in flight, so no second verify can be posted;
        // verifyCodeFailed unlocks it.
        findViewById<MaterialCodeInputView>(R.id.civCode).setCanEdit(false)

        WebRequest.post(
                "{'phone' : '$phone', 'code' : '$code'}",
                "uc/verifyForgetLoginPwdCode",
                onBefore = {
                    findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@ForgetLoginPasswordActivity, R.color.textColorLight))
                    findViewById<TextView>(R.id.tvError).text = getString(R.string.isVerifyingCode)
                },
                onSuccess = { r ->
                    if (r[0].jsonObjectValue().booleanValue("verifyResult")) {
                        // Only a true verifyResult counts as success. A false result goes through
                        // the same failure path as server and network errors.
                        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@ForgetLoginPasswordActivity, R.color.textColorLight))
                        findViewById<TextView>(R.id.tvError).text = getString(R.string.verifyCodeSuccess)

                        val intent = Intent(this@ForgetLoginPasswordActivity, ResetLoginPasswordActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // The phone and the verified code are both passed on, so the reset screen
                        // gets everything this page checked.
                        intent.putExtra("phone", phone)
                        intent.putExtra("code", code)
                        this@ForgetLoginPasswordActivity.startActivity(intent)

                        // finishAndRemoveTask runs 0.36 later through CommonUtil.delay, after
                        // startActivity has been called, not in the same step.
                        CommonUtil.delay(0.36f) { finishAndRemoveTask() }
                    }
                    else {
                        verifyCodeFailed(getString(R.string.verifyCodeInvalid))
                    }
                },
                onError = {_, msg ->
                    verifyCodeFailed(msg)
                },
                onNetError = {
                    verifyCodeFailed(getString(R.string.networkIsDown))
                }
        )
    }

    /**
     * Shared failure path for a rejected code, server errors and network errors. It resets the
     * input for a new attempt and re-enables editing.
     */
    fun verifyCodeFailed(msg: String) {
        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@ForgetLoginPasswordActivity, R.color.primaryDark))
        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).text = msg
        findViewById<TextView>(R.id.tvError).startAnimation(shake)

        findViewById<MaterialCodeInputView>(R.id.civCode).clear()
        findViewById<MaterialCodeInputView>(R.id.civCode).setCanEdit(true)
        // The keyboard and focus return 0.86 later, after the shake has started, rather than at
        // once.
        CommonUtil.delay(0.86f) {
            ScreenUtil.showSoftKeyboard(window, this, findViewById<MaterialCodeInputView>(R.id.civCode).getEditText())
            findViewById<MaterialCodeInputView>(R.id.civCode).getEditText().requestFocus()
        }
    }
}
