/*
 * A password-login screen that takes a phone number from its launching intent, lets the user enter
 * a password, and posts the phone with the password's MD5 digest to "uc/login". If the response
 * marks the account with isHsUser, two more requests follow: an hsGet login, then a post to
 * "uc/getUserDataFromHs". Each of these starts only from the previous request's success callback,
 * and all three results go to setLoginUserInfo. Every error and network-error callback stops the
 * loading button as failed and unlocks the fields through setPageEditable. The forgot-password and
 * code-login links first pass the typed phone through checkPhoneRegisted before opening their
 * screens.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.watcher.PhoneTextWatcher
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.boolean_
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.checkPhone
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.login_password_activity.*

class LoginPasswordActivity : BaseActivity() {
    // Filled from the "phone" extra in initData. checkPhoneRegisted compares typed input against
    // it and replaces it once a different number is confirmed as registered.
    var phone = ""
    // Read from the "canModifyPhone" extra, defaulting to true; initData uses it to decide whether
    // the phone field is enabled.
    var canModifyPhone = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_password_activity)
        initTitle()
        initViews()
        // initData runs after initViews, so the listeners are already attached when the phone
        // field is filled in or when the activity finishes because the extra is missing.
        initData()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Adds this activity to the application's loginFlow; both successful login paths below
        // call closeLoginFlow.
        AppApplication.instance.loginFlow.add(this)
        cetPhone.setInputType(InputType.TYPE_CLASS_NUMBER)
        cetPhone.addTextChangedListener(PhoneTextWatcher(cetPhone))
        cetPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        lbLogin.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetPhone.getEditText())
            // The keyboard is hidden before the double-click check, so a tap that is ignored still
            // hides it.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val _phone = cetPhone.getTrimText()
            val _password = cetPassword.getText()
            // Both checks must pass: a valid phone with an empty password still shows
            // loginInputValueError and sends no request.
            if (!_phone.checkPhone() || _password.isEmpty()) {
                Snacky.builder()
                    .setView(cetPhone)
                    .setText(R.string.loginInputValueError)
                    .error()
                    .show()
                return@setOnClickListener
            }
            // Locks both inputs while the request chain runs; each failure callback below unlocks
            // them again.
            setPageEditable(false)
            lbLogin.startLoading {
                // The body is built by string interpolation, with the MD5 digest of the password
                // sent in place of the password itself.
                WebRequest.post("{'phone' : '$_phone', 'password' : '${_password.toMd5()}'}",
                    "uc/login",
                    errMsgView = cetPhone,
                    onSuccess = { data ->
                        val dataObj = data[0].jsonObjectValue()
                        val isHsUser = dataObj.booleanValue("isHsUser")
                        if (isHsUser) {
                            // This second login reuses the same phone and MD5 digest under other
                            // keys. Its success callback builds the third request from fields of
                            // the first response: phone, account, hsMemberAccount and
                            // hsFundAccount.
                            WebRequest.hsGet("{'loginAccount' : '$_phone', 'userPsw' : '${_password.toMd5()}', 'channel' : 'LoginByAccountRequest'}",
                                errMsgView = cetPhone,
                                onSuccess = { hsData ->
                                    WebRequest.post("""
                                {
                                    "phone" : "${dataObj.stringValue("phone")}",
                                    "account" : "${dataObj.stringValue("account")}",
                                    "memberAccount" : "${dataObj.stringValue("hsMemberAccount")}",
                                    "fundAccount" : "${dataObj.stringValue("hsFundAccount")}"
                                }
                            """.trimIndent(),
                                        "uc/getUserDataFromHs",
                                        errMsgView = cetPhone,
                                        onSuccess = { hsMoreData ->
                                            AppApplication.instance.setLoginUserInfo(dataObj, hsData, hsMoreData[0].jsonObjectValue())
                                            lbLogin.stopLoading(true) {
                                                // The fields are unlocked only inside stopLoading's
                                                // completion callback, after the success animation.
                                                setPageEditable(true)
                                                AppApplication.instance.closeLoginFlow()
                                            }
                                        },
                                        onError = { code, msg ->
                                            lbLogin.stopLoading(false) {
                                                // onError and onNetError are handled the same way at
                                                // every level of the chain, so the user can edit and
                                                // retry after any failure.
                                                setPageEditable(true)
                                            }
                                        },
                                        onNetError = { ex ->
                                            lbLogin.stopLoading(false) {
                                                setPageEditable(true)
                                            }
                                        })
                                },
                                onError = { code, msg ->
                                    lbLogin.stopLoading(false) {
                                        setPageEditable(true)
                                    }
                                },
                                onNetError = { ex ->
                                    lbLogin.stopLoading(false) {
                                        setPageEditable(true)
                                    }
                                })
                        } else {
                            // Accounts without isHsUser need only the first response to be stored.
                            AppApplication.instance.setLoginUserInfo(dataObj)
                            lbLogin.stopLoading(true) {
                                AppApplication.instance.closeLoginFlow()
                            }
                        }
                    },
                    onError = { code, msg ->
                        lbLogin.stopLoading(false) {
                            setPageEditable(true)
                        }
                    },
                    onNetError = { ex ->
                        lbLogin.stopLoading(false) {
                            setPageEditable(true)
                        }
                    })
            }
        }
        // Both links go through checkPhoneRegisted, and the number it passes back is forwarded as
        // the "phone" extra.
        tvForgotPassword.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val _phone = cetPhone.getTrimText()
            checkPhoneRegisted(_phone) { validPhone ->
                val intent = Intent(this, ForgetLoginPasswordActivity::class.java)
                intent.putExtra("phone", validPhone)
                startActivity(intent)
            }
        }
        tvCodeLogin.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val _phone = cetPhone.getTrimText()
            checkPhoneRegisted(_phone) { validPhone ->
                val intent = Intent(this, LoginCodeActivity::class.java)
                intent.putExtra("phone", validPhone)
                startActivity(intent)
            }
        }
    }

    private fun initData() {
        // A missing extra becomes "", which triggers the error toast and finish below.
        phone = intent.getStringExtra("phone") ?: ""
        canModifyPhone = intent.getBooleanExtra("canModifyPhone", true)
        if (phone.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        cetPhone.setText(phone)
        // An editable field uses textColorDark and a locked one uses textColorNormal.
        if (canModifyPhone) {
            cetPhone.isEnabled = true
            cetPhone.setTextColor(ContextCompat.getColor(this, R.color.textColorDark))
        } else {
            cetPhone.isEnabled = false
            cetPhone.setTextColor(ContextCompat.getColor(this, R.color.textColorNormal))
        }
        // The phone is already filled in, so input starts on the password.
        cetPassword.focus()
    }

    private fun setPageEditable(canEdit: Boolean) {
        cetPhone.setCanEdit(canEdit)
        cetPassword.setCanEdit(canEdit)
    }

    // Has three outcomes. An unchanged number runs the action at once with no request. An invalid
    // number shows inputMobileTip. Any other number is checked with the server through
    // "uc/isRegisted".
    private fun checkPhoneRegisted(inputPhone: String, doThingsAfterCheck: (String) -> Unit) {
        // compareTo returning 0 means exact string equality. For example, the prefilled number
        // typed back unchanged skips both validation and the network call.
        if (inputPhone.compareTo(phone) == 0) {
            doThingsAfterCheck(inputPhone)
        } else if (!inputPhone.checkPhone()) {
            Snacky.builder()
                .setView(cetPhone)
                .setText(R.string.inputMobileTip)
                .error()
                .show()
            return
        } else {
            WebRequest.post("{'phone' : '$inputPhone'}", "uc/isRegisted",
                supportFragmentManager,
                cetPhone,
                onSuccess = { data ->
                    if (data[0].asJsonObject.boolean_("isRegisted") == true) {
                        // Storing the number makes a later check of the same input take the
                        // no-request path. Result code 1000 with the "phone" extra reports the new
                        // number to the caller.
                        phone = inputPhone
                        val intent = Intent()
                        intent.putExtra("phone", inputPhone)
                        setResult(1000, intent)

                        doThingsAfterCheck(inputPhone)
                    } else {
                        // An unregistered number gets the same result code and extra, but the
                        // activity finishes instead of running the action.
                        val intent = Intent()
                        intent.putExtra("phone", inputPhone)
                        setResult(1000, intent)

                        finish()
                    }
                })
        }
    }
}
