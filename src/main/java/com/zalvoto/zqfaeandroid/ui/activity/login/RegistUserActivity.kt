/*
 * Finishes registration for a phone number and code passed in through the intent, collecting a
 * login password and an optional referrer. initViews reads the extras and closes the page if phone
 * or code is missing, locks the referrer field when a usable referrer was passed, and wires the
 * two protocol links and the register button. regist checks its inputs in a fixed order and stops
 * at the first failure with an error snackbar. It then posts the MD5 of the password with the
 * other fields to uc/registAndLogin while the page is locked, stores the user and closes the login
 * flow on success, and unlocks the page on any failure.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.watcher.PhoneTextWatcher
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkLoginPassword
import com.zalvoto.zqfaeandroid.util.extension.checkPhone
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.regist_user_activity.*

class RegistUserActivity : BaseActivity() {
    // Required together with code; both come from intent extras, and initViews finishes the
    // activity when either is empty.
    internal var phone = ""
    internal var code = ""
    // Only shown in the referrer field when it starts with "400" or passes checkPhone; regist
    // reads the field, not this value.
    private var referrer = ""
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.regist_user_activity)

        initTitle()
        initViews()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Registers this screen in the application's loginFlow, which closeLoginFlow is called on
        // after a successful registration.
        AppApplication.instance.loginFlow.add(this)

        cetLoginPwd.focus()
        cetLoginPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        cetReferrer.setInputType(InputType.TYPE_CLASS_NUMBER)
        cetReferrer.addTextChangedListener(PhoneTextWatcher(cetReferrer))

        phone = intent.getStringExtra("phone") ?: ""
        code = intent.getStringExtra("code") ?: ""
        referrer = intent.getStringExtra("referrer") ?: ""
        name = intent.getStringExtra("name") ?: ""
        // The return keeps the rest of setup from running on an activity that is already
        // finishing.
        if (phone.isEmpty() || code.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // Uses the same rule regist applies to the referrer field, so a locked, prefilled referrer
        // always passes that check.
        if (referrer.isNotEmpty() && (referrer.startsWith("400") || referrer.checkPhone())) {
            cetReferrer.setText(referrer)
            cetReferrer.setTextColor(ContextCompat.getColor(this, R.color.textColorNormal))
            cetReferrer.isEnabled = false
        }

        tvRegistProtocol.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, WebKitActivity::class.java)
            intent.putExtra("titleStr", getString(R.string.registProtocolTitle))
            intent.putExtra("url", "https://uc.portal.example/app/pages/RegistrationAgreement.html")
            startActivity(intent)
        }
        tvPrivacyProtocol.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, WebKitActivity::class.java)
            intent.putExtra("titleStr", getString(R.string.privacyProtocol))
            intent.putExtra("url", "https://uc.portal.example/app/pages/PrivacyPolicy.html")
            startActivity(intent)
        }

        lbRegist.setOnClickListener {
            // The keyboard is hidden before the double-click guard, so even an ignored tap hides
            // it.
            hideSoftKeyboard()
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            regist()
        }
    }

    private fun hideSoftKeyboard() {
        // Uses the password field when it has focus and the referrer field in every other case.
        ScreenUtil.hideSoftKeyboard(this, if (cetLoginPwd.hasFocus()) cetLoginPwd.getEditText() as EditText else cetReferrer.getEditText() as EditText)
    }

    private fun regist() {
        val loginPassword = cetLoginPwd.getText()
        val referrerPhone = cetReferrer.getTrimText()

        // Stricter than initViews, which only checks for emptiness: a non-empty phone that fails
        // checkPhone gets past setup but is stopped here.
        if (!phone.checkPhone() || code.isEmpty()) {
            Snacky.builder().setView(cetLoginPwd).setText(R.string.preStepArgumentsError).error().show()
            return
        }

        //檢查登錄密碼
        if (loginPassword.isEmpty()) {
            Snacky.builder().setView(cetLoginPwd).setText(R.string.pleaseInputLoginPassword).error().show()
            return
        } else if (!loginPassword.checkLoginPassword()) {
            Snacky.builder().setView(cetLoginPwd).setText(R.string.loginPwdDontMatchRules).error().show()
            return
        }
        // The referrer is optional, so an empty field skips both checks; otherwise a referrer
        // equal to the user's own phone is rejected even when its format is valid.
        if (referrerPhone.isNotEmpty()) {
            if (!referrerPhone.checkPhone() && !referrerPhone.startsWith("400")) {
                Snacky.builder().setView(cetLoginPwd).setText(R.string.referrerPhoneNumError).error().show()
                return
            } else if (referrerPhone.compareTo(phone) == 0) {
                Snacky.builder().setView(cetLoginPwd).setText(R.string.referrerCanNotBeSelf).error().show()
                return
            }
        }
        //檢查是否勾選已閱讀並同意註冊協議
        if (!cbReadAccept.isChecked) {
            Snacky.builder().setView(cetLoginPwd).setText(R.string.mustAgreeRegistProtocol).error().show()
            return
        }

        // The request carries only the MD5 hash of the password.
        val md5LoginPassword = loginPassword.toMd5()
        // The page stays locked on success, since the flow is closed; only the two failure
        // callbacks unlock it.
        setPageEditable(false)
        lbRegist.startLoading {
            // The body is built by string interpolation with single-quoted keys; registSource is
            // always sent as "2".
            WebRequest.post(
                    "{'phone' : '$phone', 'loginPassword' : '$md5LoginPassword', 'referrerPhone' : '$referrerPhone', 'registSource' : '2', 'code' : '$code'}",
                    "uc/registAndLogin",
                    errMsgView = cetLoginPwd,
                    onSuccess = {
                        AppApplication.instance.setLoginUserInfo(it[0].jsonObjectValue(), toastStrId = R.string.registSuccess)
                        lbRegist.stopLoading(true) {
                            // Runs after the success animation of the loading button finishes.
                            AppApplication.instance.closeLoginFlow()
                        }
                    },
                    onError = {_,_->
                        lbRegist.stopLoading(false) {
                            // Both server errors and network errors restore editing, so the user
                            // can correct input and retry.
                            setPageEditable(true)
                        }
                    },
                    onNetError = {
                        lbRegist.stopLoading(false) {
                            setPageEditable(true)
                        }
                    }
            )
        }
    }

    //外觀: 登錄進行中設置頁面可不可編輯
    internal fun setPageEditable(canEdit: Boolean) {
        // Toggles every input on the page together, so none can change while a request is running.
        cbReadAccept.isEnabled = canEdit
        tvRegistProtocol.isEnabled = canEdit
        tvPrivacyProtocol.isEnabled = canEdit
        cetReferrer.setCanEdit(canEdit)
        cetLoginPwd.setCanEdit(canEdit)
    }
}
