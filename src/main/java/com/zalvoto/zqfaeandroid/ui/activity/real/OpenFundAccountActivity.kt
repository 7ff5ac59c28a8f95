/*
 * Runs the SMS-code step of opening a fund account for the user stored in AppApplication. On start
 * it sends a code to that user's phone and begins a countdown that gates resending. When the code
 * input completes, it posts the user's details with the code to "uc/openFundAccount". Success
 * clears the stored user and offers a re-login, while failure shows a shaken error and reopens the
 * input. The activity joins openFundAccountFlow so the application can close the whole flow at
 * once, and countDownSubscription is shared between countDown and onDestroy.
 */
package com.zalvoto.zqfaeandroid.ui.activity.real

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
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.open_fund_account_activity.*

import org.json.JSONObject

import java.util.Locale
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class OpenFundAccountActivity : BaseActivity() {
    /**
     * Copied from userInfo in initViews, so sendCode only sends a real number after initViews has
     * set it.
     */
    private var phone: String = ""
    /**
     * Loaded in initViews before the first sendCode, because both failure handlers start this
     * animation.
     */
    private lateinit var shake: Animation
    /**
     * Holds the running countdown so a restart or onDestroy can cancel it.
     */
    private var countDownSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.open_fund_account_activity)
        initTitle()
        initViews()
    }

    override fun onDestroy() {
        // Stops the interval before teardown so no further ticks reach this activity's views.
        countDownSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun initTitle() {
        // Back asks for confirmation: confirm does nothing and keeps the user waiting, while
        // cancel finishes the activity.
        itvLeft.setOnClickListener {
            AppApplication.instance.generateCiDialog(getString(R.string.smsSendMayDelay), confirm = getString(R.string.waitLonger), cancel = getString(R.string.back), listener = object : CenterInfoDialog.SimpleKeyListener() {
                override fun onCancelButton() {
                    super.onCancelButton()
                    finish()
                }

                override fun onConfirmButton() {}
            })
                    .show(supportFragmentManager)
        }
    }

    private fun initViews() {
        // This runs before the login check, so the activity is registered even when the check
        // below finishes it at once.
        AppApplication.instance.openFundAccountFlow.add(this)

        // With no logged-in user it returns from initViews, so no code is sent and no countdown
        // starts.
        AppApplication.instance.userInfo.let {
            if (null == it) {
                R.string.pleaseLoginFirst.toast(this)
                finish()
                return
            }

            shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)
            phone = it.phone
            tvSendTip.text = String.format(getString(R.string.sendOpenFoundAccountSmsFormatStr), it.phone.toHidePhone())

            civCode.setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
                override fun onInputComplete(code: String) {
                    verifyCode(code)
                }

            })

            // Ignores rapid repeat taps, and each resend restarts the countdown, which cancels the
            // one already running.
            tvResendSms.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }

                sendCode()
                countDown()
            }

            // The first code is requested as soon as the screen opens.
            sendCode()
            countDown()
        }
    }

    private fun sendCode() {
        // Hides the error left by any earlier attempt before sending again.
        tvError.visibility = View.INVISIBLE
        val params = JSONObject()
                .put("loginAccount", "")
                .put("mobile", phone)
                .put("bizType", "reg_mobile")
                .put("channel", "userMobileCodeRequest")
                .toString()
        // Only the failure paths update the UI, and a successful send leaves the screen as it is.
        WebRequest.hsGet(params, onError = { _, errMsg ->
            sendCodeFailed(errMsg)
        }, onNetError = {
            sendCodeFailed(getString(R.string.networkIsDown))
        })
    }

    private fun countDown() {
        val tStr: String = getString(R.string.receiveSmsTip)
        tvReceiveTip.visibility = View.VISIBLE
        tvResendSms.visibility = View.GONE

        // Ticks once per second from 60 down to 0, then allows resending
        countDownSubscription?.unsubscribe()
        // interval starts at once with a zero delay, and take(61) emits 0 through 60, so the shown
        // value runs 60 down to 0; for example, t = 15 shows 45. Results are observed on the main
        // thread because the callbacks touch views.
        countDownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onNext(t: Long?) {
                        val l = 60 - t!!
                        tvReceiveTip?.text = String.format(Locale.getDefault(), tStr, l)
                    }

                    // After the last tick, the tip is swapped for the resend link.
                    override fun onCompleted() {
                        tvReceiveTip?.visibility = View.GONE
                        tvResendSms?.visibility = View.VISIBLE
                    }

                    // An error swaps in the resend link the same way, so the user is not left
                    // without a way to resend.
                    override fun onError(e: Throwable?) {
                        tvReceiveTip?.visibility = View.GONE
                        tvResendSms?.visibility = View.VISIBLE
                    }

                })
    }

    /**
     * Red-style error text plus a shake, and code input stays editable because it was never
     * disabled here.
     */
    private fun sendCodeFailed(errMsg: String) {
        tvError.text = errMsg
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        tvError.startAnimation(shake)
    }

    /**
     * Reads userInfo again because it may have been cleared since initViews ran.
     */
    private fun verifyCode(code: String) {
        val userInfo: UserInfo? = AppApplication.instance.userInfo
        if (null == userInfo) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // Input stays locked during the request and is unlocked only in verifyCodeFailed.
        civCode.setCanEdit(false)
        val params = JSONObject()
                .put("account", userInfo.account.toString())
                .put("name", userInfo.name.toString())
                .put("loginPassword", userInfo.password.toString())
                .put("phone", userInfo.phone.toString())
                .put("referrer", userInfo.onlineReferrerPhone.toString())
                .put("certNo", userInfo.certNo.toString())
                .put("code", code)
                .toString()
        // tvError doubles as a status line: a light-coloured progress text, then success text.
        // Error text containing "service" becomes the wrong-code message, and any other text is
        // shown trimmed.
        WebRequest.post(params, "uc/openFundAccount", onBefore = {
            tvError.visibility = View.VISIBLE
            tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
            tvError.text = getString(R.string.isVerifyingCode)
        }, onSuccess = {
            tvError.visibility = View.VISIBLE
            tvError.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
            tvError.text = getString(R.string.openFundAccountSuccess)

            AppApplication.instance.userInfo = null
            AppApplication.instance.generateCiDialog(getString(R.string.openFundAccountSuccessTip), confirm = getString(R.string.reLogin), cancel = getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                // The stored user was cleared just above, so confirming opens login and closes the
                // open-fund-account flow from the login callback. Cancelling closes that flow
                // directly.
                override fun onConfirmButton() {
                    AppApplication.instance.openLoginFlow(this@OpenFundAccountActivity, false, {
                        AppApplication.instance.closeOpenFundAccountFlow()
                    })
                }

                override fun onCancelButton() {
                    super.onCancelButton()
                    AppApplication.instance.closeOpenFundAccountFlow()
                }
            }).show(supportFragmentManager)
        }, onError = { _, t ->
            verifyCodeFailed(
                if (t.contains("service"))
                    getString(R.string.toOpenFundAccountCodeIsWrong)
                else
                    t.trim()
            )
        }, onNetError = {
            verifyCodeFailed(getString(R.string.networkIsDown))
        })

    }

    /**
     * Shows the error, then clears and unlocks the code input so another code can be typed.
     */
    private fun verifyCodeFailed(errMsg: String) {
        tvError.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        tvError.visibility = View.VISIBLE
        tvError.text = errMsg
        tvError.startAnimation(shake)

        civCode.clear()
        civCode.setCanEdit(true)

        // After a 0.86F delay through CommonUtil.delay, it reopens the soft keyboard on the code
        // field and focuses it.
        CommonUtil.delay(0.86F, {
            ScreenUtil.showSoftKeyboard(window, this, civCode.getEditText())
            civCode.getEditText().requestFocus()
        })
    }
}
