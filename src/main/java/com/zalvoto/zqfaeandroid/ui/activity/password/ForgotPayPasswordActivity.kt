/*
 * Runs the reset pay-password flow for the phone number passed in the "phone" intent extra. On
 * open it requests an SMS code and starts a 60-second countdown that hides the resend link until
 * it ends. When the code view reports a complete code, the code is posted for verification. On
 * success it opens ResetPayPasswordActivity with the phone and code, then finishes itself after a
 * short delay. On failure it shows a shaking error, clears and unlocks the input, and brings back
 * the keyboard; countDownSubscription is shared by countDown and onDestroy.
 */
package com.zalvoto.zqfaeandroid.ui.activity.password

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.forgot_pay_password_activity.*

import java.util.Locale
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ForgotPayPasswordActivity : BaseActivity()
{

    /**
     * 手机号
     */
    var phone =""

    /**
     * 抖动动画
     */
    private lateinit var shake :Animation

    /**
     * 倒计时订阅
     */
    private var countDownSubscription :Subscription? = null

    override fun onDestroy()
    {
        // Stops the running interval so its subscriber stops updating this activity's views once
        // it is destroyed.
        countDownSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState :Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.forgot_pay_password_activity)

        initTitle()

        initViews()
    }

    /**
     * 设置标题栏
     */
    private fun initTitle()
    {
        //返回
        itvLeft.setOnClickListener {
            // Back does not leave at once but shows a dialog: its cancel handler finishes the
            // activity, and its confirm handler is empty, so the user stays on this screen.
            AppApplication.getInstance()
                .generateCiDialog(
                    getString(R.string.smsSendMayDelay),
                    null,
                    getString(R.string.waitLonger),
                    getString(R.string.back),
                    listener = object :CenterInfoDialog.SimpleKeyListener()
                    {
                        override fun onCancelButton()
                        {
                            super.onCancelButton()
                            finish()
                        }

                        override fun onConfirmButton()
                        {
                        }
                    }
                )
                .show(supportFragmentManager)
        }
    }

    private fun initViews()
    {
        // Registers this activity in the application's resetPayPwdFlow collection; that collection
        // is not read in this class.
        AppApplication.getInstance().resetPayPwdFlow.add(this)

        // A missing extra becomes "", which the empty check below rejects by closing the page.
        phone = intent.getStringExtra("phone") ?: ""

        //参数错误
        if (phone.isEmpty())
        {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // Shows the masked form of the number that the code was sent to.
        tvSendTip.text = String.format(getString(R.string.alreadySendCodeFormatStr), phone.toHidePhone())

        // shake is lateinit, so it must be loaded before sendCodeFailed or verifyCodeFailed can
        // run.
        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)

        //输入验证码
        civCode.setOnCompleteListener(object :MaterialCodeInputView.OnInputCompleteListener
        {
            override fun onInputComplete(code :String)
            {
                verifyCode(code)
            }
        })

        //重新发送验证码
        tvResendSms.setOnClickListener(View.OnClickListener {
            // Repeated fast taps are ignored, so a burst of taps sends only one request.
            if (CommonUtil.isFastDoubleClick()) return@OnClickListener
            sendCode()
            countDown()
        })

        //发送验证码
        sendCode()
        // The first code is sent without a tap, and the countdown starts together with it.
        countDown()
    }

    /**
     * 弱提示
     */
    private fun countDown()
    {
        //显示提示并开始倒计时
        val tStr = getString(R.string.receiveSmsTip)

        tvReceiveTip.visibility = View.VISIBLE
        tvResendSms.visibility = View.GONE
        // Cancels any earlier countdown, so two intervals never write the tip at once after a
        // resend.
        countDownSubscription?.unsubscribe()
        // interval emits 0 at once and then one value per second; take(61) gives t = 0..60, so the
        // tip counts from 60 down to 0 before onCompleted shows the resend link.
        countDownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(61)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Subscriber<Long>()
            {
                override fun onNext(t: Long)
                {
                    // tStr takes the remaining seconds, e.g. t = 15 shows 45.
                    tvReceiveTip?.text = String.format(Locale.getDefault(), tStr, 60 - t)    //需要更新的View
                }

                override fun onCompleted()
                {
                    tvReceiveTip?.visibility = View.GONE
                    tvResendSms?.visibility = View.VISIBLE
                }

                // An error restores the resend link in the same way as normal completion, so the
                // user is not left without a way to resend.
                override fun onError(e: Throwable)
                {
                    tvReceiveTip?.visibility = View.GONE
                    tvResendSms?.visibility = View.VISIBLE
                }

            })
    }

    /**
     * 发送验证码
     */
    private fun sendCode()
    {
        // INVISIBLE clears any old error but keeps the view's layout space.
        tvError.visibility = View.INVISIBLE

        val data = "{'phone' : '$phone'}"
        // Only failures change the UI here; a successful send relies on the countdown already
        // shown.
        WebRequest.post(data, "uc/sendForgetPayPwdCode", onError = { _, errMsg ->  sendCodeFailed(errMsg) }, onNetError = { sendCodeFailed(getString(R.string.networkIsDown)) })
    }

    /**
     * 发送验证码失败
     * @param errMsg String
     */
    private fun sendCodeFailed(errMsg :String)
    {
        tvError.text = errMsg
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        // The shake replays on every failure, even when the message is unchanged.
        tvError.startAnimation(shake)
    }

    /**
     * 验证验证码
     * @param code String         验证码
     */
    private fun verifyCode(code :String)
    {
        // Locks the input while the request runs; only verifyCodeFailed unlocks it again.
        civCode.setCanEdit(false)

        val data = "{'phone' : '$phone', 'code' : '$code'}"
        WebRequest.post(data, "uc/verifyForgetPayPwdCode", onBefore = {
            tvError.visibility = View.VISIBLE
            tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
            tvError.text = getString(R.string.isVerifyingCode)
        }, onSuccess = { data  ->
            if (data[0].jsonObjectValue().booleanValue("verifyResult"))
            {
                //验证码验证成功
                tvError.visibility = View.VISIBLE
                // Progress and success messages use textColorLight, and errors use primaryDark.
                tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
                tvError.text = getString(R.string.verifyCodeSuccess)

                // The reset screen receives the verified phone and code and opens with
                // FLAG_ACTIVITY_CLEAR_TOP.
                startActivity(Intent(this, ResetPayPasswordActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("phone", phone)
                    putExtra("code", code)
                })

                // finishAndRemoveTask runs after a short delay rather than at once.
                CommonUtil.delay(0.36f) {
                    finishAndRemoveTask()
                }
            }
            else
            {
                // A reply with verifyResult false goes down the same path as a server error.
                verifyCodeFailed(getString(R.string.verifyCodeInvalid))
            }
        }, onError = { _, errMsg ->  verifyCodeFailed(errMsg) }, onNetError = { verifyCodeFailed(getString(R.string.networkIsDown)) })
    }


    /**
     * 验证验证码失败
     * @param errMsg String
     */
    fun verifyCodeFailed(errMsg :String)
    {
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        tvError.text = errMsg
        tvError.startAnimation(shake)
        // Clearing and unlocking the input lets the completion listener fire again on the next
        // full entry.
        civCode.clear()
        civCode.setCanEdit(true)

        // After a delay, the soft keyboard is shown and focus moves to the code field for a retry.
        CommonUtil.delay(0.86f) {
            ScreenUtil.showSoftKeyboard(window, this, civCode.getEditText())
            civCode.getEditText().requestFocus()
        }
    }
}
