/*
 * Finishes a password reset: it reads a phone and code from the launching intent, checks a new
 * login password typed by the user, and posts its MD5 hash to "uc/resetLoginPwd". initViews wires
 * the confirm button only when both extras are present; otherwise it shows a toast and closes.
 * While the request runs, the field is locked and the button shows loading. Every outcome unlocks
 * the field, and success also toasts and finishes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.os.Bundle
import android.text.InputType
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkLoginPassword
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.reset_login_password_activity.*

class ResetLoginPasswordActivity : BaseActivity() {

    // Filled from the intent in initViews; if either stays empty, the confirm button is never
    // wired.
    private var phone = ""
    private var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_login_password_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Masks the typed password.
        cetPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // A missing extra becomes an empty string, so the check below needs no null handling.
        phone = intent.getStringExtra("phone") ?: ""
        code = intent.getStringExtra("code") ?: ""
        if (phone.isNotEmpty() && code.isNotEmpty()) {
            lbConfirm.setOnClickListener {
                ScreenUtil.hideSoftKeyboard(this, cetPassword.getEditText())
                // Skips the tap when CommonUtil reports a fast double click, so one burst of taps
                // sends one request.
                if (!CommonUtil.isFastDoubleClick()) {
                    val pwd = cetPassword.getText()
                    if (phone.isNotEmpty() && code.isNotEmpty()) {
                        // Empty input gets its own message before checkLoginPassword runs.
                        when {
                            pwd.isEmpty() -> Snacky.builder().setView(cetPassword).setText(R.string.pleaseInputLoginPassword).error().show()
                            !pwd.checkLoginPassword() -> Snacky.builder().setView(cetPassword).setText(R.string.loginPwdDontMatchRules).error().show()
                            else -> {
                                // Only the hash goes into the request body.
                                val md5Pwd = pwd.toMd5()
                                // Locks the field first so the password cannot change while the
                                // request is in flight.
                                setPageEditable(false)
                                lbConfirm.startLoading {
                                    // The body is a single-quoted JSON-like string built from
                                    // phone, code and the hash.
                                    WebRequest.post("{'phone' : '$phone', 'code' : '$code', 'newPwd' : '$md5Pwd'}", "uc/resetLoginPwd", errMsgView = cetPassword, onSuccess = { _ ->
                                        lbConfirm.stopLoading(true) {
                                            setPageEditable(true)
                                            R.string.loginPwdResetSuccess.toast(this)
                                            finish()
                                        }
                                    }, onError = { _, _ ->
                                        lbConfirm.stopLoading(false) {
                                            setPageEditable(true)
                                        }
                                    }, onNetError = {
                                        lbConfirm.stopLoading(false) {
                                            setPageEditable(true)
                                        }
                                    })
                                }
                            }
                        }
                    } else {
                        Snacky.builder().setView(cetPassword).setText(R.string.preStepArgumentsError).error().show()
                    }
                }
            }
        } else {
            // Without both extras no reset can be sent, so the screen explains and closes at once.
            R.string.pageInitArgumentsError.toast(this)
            finish()
        }
    }

    fun setPageEditable(canEdit: Boolean) {
        cetPassword.setCanEdit(canEdit)
    }

}
