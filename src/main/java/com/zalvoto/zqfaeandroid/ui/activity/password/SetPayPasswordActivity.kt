/*
 * Lets a signed-in user set a payment password of up to six digits. onCreate wires the back button
 * and the input, then initData closes the screen unless the undone-steps check returns true and
 * the account has no pay password yet. On confirm, the input is checked for emptiness, then by
 * checkPayPassword, then the user must still exist. Only then is the MD5 of the password sent. The
 * field stays locked while the button shows loading and is unlocked in each of the last three
 * callbacks.
 */
package com.zalvoto.zqfaeandroid.ui.activity.password

import android.os.Bundle
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.inputmethod.EditorInfo
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.set_pay_password_activity.*

/**
 * 维护支付密码
 */
class SetPayPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_pay_password_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        cetPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
        // Together with the length filter below, typing is limited to digit characters and at most
        // six of them.
        cetPassword.getEditText().keyListener = DigitsKeyListener.getInstance("0123456789")
        cetPassword.getEditText().filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
        lbConfirm.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetPassword.getEditText())
            // The keyboard hides on every tap, but the handler runs only when isFastDoubleClick
            // returns false, so rapid repeat taps don't start a second request.
            if (!CommonUtil.isFastDoubleClick()) {
                onConfirmClickHandler()
            }
        }
    }

    private fun initData() {
        // Both a null and a false result close the screen; only true goes on.
        val result = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (result == null) {
            finish()
            return
        }
        if (result == false) {
            finish()
            return
        }
        // Throws if userInfo is null here.
        val user = AppApplication.instance.userInfo!!

        if (user.alreadySetPayPassword) {
            R.string.userAlreadySetPayPwd.toast(this)
            finish()
        }

    }

    private fun onConfirmClickHandler() {
        val password = cetPassword.getText()

        // Emptiness is checked before format, so an empty field gets its own message instead of
        // the format tip.
        if (password.isEmpty()) {
            Snacky.builder()
                    .setView(cetPassword)
                    .setText(R.string.pleaseInputPayPassword)
                    .error()
                    .show()
            return
        }

        if (!password.checkPayPassword()) {
            Snacky.builder()
                    .setView(cetPassword)
                    .setText(R.string.payPwdTip)
                    .error()
                    .show()
            return
        }


        val user = AppApplication.instance.userInfo
        if (user == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        // Locking the field before loading starts keeps the text from changing while the request
        // runs.
        setPageEditable(false)
        lbConfirm.startLoading {
            // oldPsw is left empty and only the MD5 hash of the new password goes into the request
            // text.
            WebRequest.hsGet(
                    "{'loginAccount' : '${user.phone}', " +
                            "'oldPsw' : '', " +
                            "'newPsw' : '${password.toMd5()}', " +
                            "'pwdType' : 'payPwd', " +
                            "'channel' : 'userChangePwdRequest'}",
                    null,
                    cetPassword,
                    false,
                    {},
                    {},
                    {
                        // Storing the flagged user back means a later visit closes at once in
                        // initData.
                        user.alreadySetPayPassword = true
                        AppApplication.instance.userInfo = user
                        R.string.setPayPwdSuccess.toast(this)
                        // The screen closes only after the loading animation has stopped.
                        lbConfirm.stopLoading(true) {
                            setPageEditable(true)
                            finish()
                        }
                    },
                    { _, _ ->
                        lbConfirm.stopLoading(false) {
                            setPageEditable(true)
                        }
                    },
                    { _ ->
                        lbConfirm.stopLoading(false) {
                            setPageEditable(true)
                        }
                    }
            )
        }
    }

    fun setPageEditable(canEdit: Boolean) {
        cetPassword.setCanEdit(canEdit)
    }
}
