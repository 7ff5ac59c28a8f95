/*
 * Runs the SMS code login screen. It reads a phone number from the intent, asks the server to send
 * a code, and shows a countdown that must finish before the resend link appears. When the code
 * input reports a full entry, verifyCode posts the phone and code. If the reply has the "isHsUser"
 * flag, two more requests (hsGet, then uc/getUserDataFromHs) run before the user info is stored;
 * otherwise it is stored at once. Any failure goes to verifyCodeFailed. The countdown subscription
 * is the only state shared across calls; it is cancelled before each restart and on destroy.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.os.Bundle
import android.view.View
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
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast
import java.util.Locale
import java.util.concurrent.TimeUnit

class LoginCodeActivity : BaseActivity() {

    /**
     * 通过 intent 传入的电话号码
     */
    private var phone = ""
    /** 出错时的晃动动画 */
    private lateinit var shake: android.view.animation.Animation
    /** 倒计时订阅 */
    private var countDownSub: rx.Subscription? = null

    /**
     * The layout must be set before initTitle and initViews, because both look up views with
     * findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_code_activity)
        initTitle()
        initViews()
    }

    /**
     * The interval is cancelled before super.onDestroy so that no later tick or completion touches
     * the views of a destroyed activity.
     */
    override fun onDestroy() {
        countDownSub?.unsubscribe()
        countDownSub = null
        super.onDestroy()
    }

    private fun initTitle() {
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            // The back arrow does not leave at once. The confirm button's handler is empty, so
            // choosing to wait keeps the user here; only the cancel button calls finish.
            AppApplication.getInstance().generateCiDialog(getString(R.string.smsSendMayDelay), null, getString(R.string.waitLonger), getString(R.string.back), false, object : CenterInfoDialog.SimpleKeyListener() {
                override fun onCancelButton() {
                    super.onCancelButton()
                    finish()
                }

                override fun onConfirmButton() {

                }
            }).show(supportFragmentManager)
        }
    }

    private fun initViews() {
        // The activity joins loginFlow before the phone check, so it is registered even when it
        // finishes right away because the phone is missing.
        AppApplication.getInstance().loginFlow.add(this)

        phone = intent.getStringExtra("phone") ?: ""
        // With no "phone" extra there is nothing to send to, so the code shows a toast and
        // finishes; the return skips sendCode and countDown.
        if (phone.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvSendTip).text = String.format(getString(R.string.alreadySendCodeFormatStr), phone.toHidePhone())
        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)

        findViewById<MaterialCodeInputView>(R.id.civCode).setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) {
                verifyCode(code)
            }
        })

        // A resend sends a new code and restarts the countdown, which hides this link again. Fast
        // double taps are dropped.
        findViewById<TextView>(R.id.tvResendSms).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            sendCode()
            countDown()
        }

        // The first code is requested as soon as the screen opens, so the countdown starts with
        // it.
        sendCode()
        countDown()
    }

    private fun sendCode() {
        findViewById<TextView>(R.id.tvError).visibility = View.INVISIBLE
        // The request body is built by string interpolation with single quotes. There is no
        // success handler: the hidden tvError stays hidden, and both server and network errors go
        // to sendCodeFailed.
        WebRequest.post("{'phone' : '${phone}'}", "uc/sendLoginVerifyCode", onError = { code, errMsg ->
            sendCodeFailed(errMsg)
        }, onNetError = {
            sendCodeFailed(getString(R.string.networkIsDown))
        })
    }

    /**
     * Error text uses primaryDark, while verifyCode uses textColorLight for progress and success
     * text in the same tvError view.
     */
    private fun sendCodeFailed(errMsg: String) {
        findViewById<TextView>(R.id.tvError).text = errMsg
        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.primaryDark))
        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).startAnimation(shake)
    }

    private fun countDown() {
        val tStr = getString(R.string.receiveSmsTip)
        findViewById<TextView>(R.id.tvReceiveTip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvResendSms).visibility = View.GONE
        // The previous subscription is cancelled first, so a resend never leaves two intervals
        // writing to the same view.
        countDownSub?.unsubscribe()
        // interval(0, 1s) fires at once and then every second. take(61) keeps ticks 0 through 60,
        // so the tip counts from 60 (t=0) down to 0 (t=60), and then onCompleted runs.
        countDownSub = rx.Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : rx.Subscriber<Long>() {
                    override fun onNext(t: Long) {
                        val btn = findViewById<TextView>(R.id.tvReceiveTip)
                        // The view is looked up on each tick and checked for null before the text
                        // is written.
                        if (btn != null) {
                            btn.text = String.format(Locale.getDefault(), tStr, 60 - t)
                        }
                    }

                    // Completion and error do the same thing: hide the countdown tip and show the
                    // resend link.
                    override fun onCompleted() {
                        val btn = findViewById<TextView>(R.id.tvReceiveTip)
                        if (btn != null) {
                            btn.visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.tvResendSms)?.visibility = View.VISIBLE
                    }

                    override fun onError(e: Throwable?) {
                        val btn = findViewById<TextView>(R.id.tvReceiveTip)
                        if (btn != null) {
                            btn.visibility = View.GONE
                        }
                        findViewById<TextView>(R.id.tvResendSms)?.visibility = View.VISIBLE
                    }
                })
    }

    private fun verifyCode(code: String) {
        // Input is locked while the request runs, so another completed entry cannot start a second
        // login. Only verifyCodeFailed unlocks it; after a success it stays locked.
        findViewById<MaterialCodeInputView>(R.id.civCode).setCanEdit(false)
        WebRequest.post("{'phone' : '${phone}', 'code' : '${code}'}", "uc/loginByVerifyCode", onBefore = {
            findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.textColorLight))
            findViewById<TextView>(R.id.tvError).text = getString(R.string.isLogin)
        }, onSuccess = { data ->
            val dataObj = data[0].jsonObjectValue()

            if (dataObj.booleanValue("isHsUser")) {
                // The second login uses the phone and password returned by the first reply. Its
                // result hsData goes to setLoginUserInfo along with the first reply and the
                // user-data reply. An error at any of the three steps goes to verifyCodeFailed.
                WebRequest.hsGet("""{'loginAccount' : '${dataObj.stringValue("phone")}', 'userPsw' : '${dataObj.stringValue("password")}', 'channel' : 'LoginByAccountRequest'}""", onSuccess = { hsData ->
                    val request = """
                                {
                                    "phone" : "${dataObj.stringValue("phone")}",
                                    "account" : "${dataObj.stringValue("account")}",
                                    "memberAccount" : "${dataObj.stringValue("hsMemberAccount")}",
                                    "fundAccount" : "${dataObj.stringValue("hsFundAccount")}"
                                }
                            """.trimIndent()
                    WebRequest.post(request, "uc/getUserDataFromHs", onSuccess = { info ->
                        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.textColorLight))
                        findViewById<TextView>(R.id.tvError).text = getString(R.string.loginSuccess)
                        AppApplication.getInstance().setLoginUserInfo(dataObj, hsData, info[0].jsonObjectValue())
                        AppApplication.getInstance().closeLoginFlow()
                    }, onError = { code, errMsg ->
                        verifyCodeFailed(errMsg)
                    }, onNetError = {
                        verifyCodeFailed(getString(R.string.networkIsDown))
                    })
                }, onError = { code, errMsg ->
                    verifyCodeFailed(errMsg)
                }, onNetError = {
                    verifyCodeFailed(getString(R.string.networkIsDown))
                })
            } else {
                // A user without the "isHsUser" flag is logged in only from the first reply, with
                // no further requests.
                findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.textColorLight))
                findViewById<TextView>(R.id.tvError).text = getString(R.string.loginSuccess)
                AppApplication.getInstance().setLoginUserInfo(dataObj)
                AppApplication.getInstance().closeLoginFlow()
            }
        }, onError = { code, errMsg ->
            verifyCodeFailed(errMsg)
        }, onNetError = {
            verifyCodeFailed(getString(R.string.networkIsDown))
        })
    }

    /**
     * Shows the error in red with the shake animation. It then clears the entered code and unlocks
     * the input so a new code can be typed.
     */
    fun verifyCodeFailed(errMsg: String) {
        findViewById<TextView>(R.id.tvError).setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.primaryDark))
        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvError).text = errMsg
        findViewById<TextView>(R.id.tvError).startAnimation(shake)
        findViewById<MaterialCodeInputView>(R.id.civCode).clear()
        findViewById<MaterialCodeInputView>(R.id.civCode).setCanEdit(true)

        // Focus and the soft keyboard come back only after the CommonUtil.delay call, not right
        // away.
        CommonUtil.delay(0.86f) {
            ScreenUtil.showSoftKeyboard(this.window, this, findViewById<MaterialCodeInputView>(R.id.civCode).getEditText())
            findViewById<MaterialCodeInputView>(R.id.civCode).getEditText().requestFocus()
        }
    }

}
