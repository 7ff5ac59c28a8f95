/*
 * Lets a logged-in user change a six-digit numeric payment password by sending the old and new
 * values, both MD5-hashed, in one WebRequest.hsGet call. On start, initData closes the screen
 * unless the user-step check returns true and the user has already set a payment password. On
 * confirm, the inputs are validated, both fields are locked while the button shows loading, and
 * each callback unlocks them once loading stops. Only the success callback also closes the screen.
 */
package com.zalvoto.zqfaeandroid.ui.activity.password

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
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
import kotlinx.android.synthetic.main.modify_pay_password_activity.*

class ModifyPayPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modify_pay_password_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        //将此activity加入重置支付密码流程中
        AppApplication.getInstance().resetPayPwdFlow.add(this)

        //设置输入框属性初始值
        cetOldPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The digit-only key listener plus the length filter of 6 limit the field to at most six
        // digits; the new-password field gets the same pair.
        cetOldPwd.getEditText().keyListener = DigitsKeyListener.getInstance("0123456789")
        cetOldPwd.getEditText().filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

        cetNewPwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        cetNewPwd.getEditText().keyListener = DigitsKeyListener.getInstance("0123456789")
        cetNewPwd.getEditText().filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

        lbConfirm.setOnClickListener {
            // The keyboard is hidden before the double-click check, so even a suppressed rapid
            // second tap still dismisses it.
            ScreenUtil.hideSoftKeyboard(this, cetNewPwd.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onConfirmClickHandler()
        }

        tvForgotPayPassword.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(this, cetNewPwd.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onForgotPayPasswordClickHandler()
        }
    }

    private fun initData() {
        // The result is a nullable Boolean; both null and false close the screen, so only an
        // explicit true keeps the page open.
        val isUserUndoneStepOk = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)

        if (isUserUndoneStepOk == null) {
            finish()
            return
        }

        if (!isUserUndoneStepOk!!) {
            finish()
            return
        }

        val userInfo = AppApplication.getInstance().userInfo
        //判断用户是否设置了支付密码
        if (!userInfo!!.alreadySetPayPassword) {
            // Without an existing payment password there is nothing to change, so the user is told
            // and the screen closes.
            R.string.userDidNotSetPayPwd.toast(this)
            finish()
        }
    }

    /**
     * 点击忘记密码事件
     */
    private fun onForgotPayPasswordClickHandler() {
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }
        val intent = Intent(this@ModifyPayPasswordActivity, ForgotPayPasswordActivity::class.java)
        // With CLEAR_TOP, if ForgotPayPasswordActivity is already in the back stack, the
        // activities above it are cleared instead of a second copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("phone", userInfo.phone)
        startActivity(intent)
    }

    /**
     * 点击确认事件
     */
    private fun onConfirmClickHandler() {
        // The checks run in order and the first failure shows an error under its field. For
        // example, old "123456" and new "123456" pass both empty checks but stop at the equality
        // check.
        val oldPayPwd = cetOldPwd.getText()
        val newPayPwd = cetNewPwd.getText()
        if (oldPayPwd.isEmpty()) {
            Snacky.builder().setView(cetOldPwd).setText(R.string.oldPayPwdCanNotNull).error().show()
            return
        }
        if (newPayPwd.isEmpty()) {
            Snacky.builder().setView(cetNewPwd).setText(R.string.newPayPwdCanNotNull).error().show()
            return
        }
        if (newPayPwd.compareTo(oldPayPwd) == 0) {
            Snacky.builder().setView(cetNewPwd).setText(R.string.oldPayPswIsEqualWithNewPayPsw).error().show()
            return
        }
        if (!newPayPwd.checkPayPassword()) {
            Snacky.builder().setView(cetNewPwd).setText(R.string.payPwdTip).error().show()
            return
        }
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        // Locking the fields keeps the submitted values from being edited while the request is in
        // flight.
        this.setPageEditable(false)
        lbConfirm.startLoading({
            // The body is a single-quoted, JSON-like string built by concatenation, with the phone
            // as loginAccount and both passwords passed through toMd5.
            WebRequest.hsGet("{'loginAccount' : '" + userInfo.phone + "', 'oldPsw' : '" + oldPayPwd.toMd5() + "', 'newPsw' : '" + newPayPwd.toMd5() + "', 'pwdType' : 'payPwd', 'channel' : 'userChangePwdRequest'}",
                    onSuccess = succeed@ { _ ->
                        R.string.payPwdModifySuccess.toast(this)
                        lbConfirm.stopLoading(true) {
                            setPageEditable(true)
                            // finish runs inside the stopLoading callback, so the page closes only
                            // after the button leaves its loading state.
                            finish()
                        }
                    },
                    onError = failed@ { _, errMsg ->
                        var message = errMsg
                        val oldPayPwdIsWrongMsgFromHs = getString(R.string.oldPayPwdIsWrongMsgFromHs)
                        // Only a server message exactly equal to the oldPayPwdIsWrongMsgFromHs
                        // resource is swapped for the local wording; any other text is shown as
                        // received.
                        if (errMsg.compareTo(oldPayPwdIsWrongMsgFromHs) == 0) {
                            message = getString(R.string.oldPayPwdIsWrong)
                        }
                        Snacky.builder().setView(cetNewPwd).setText(message).error().show()
                        lbConfirm.stopLoading(false) {
                            setPageEditable(true)
                        }
                    },
                    onNetError = failure@ { _ ->
                        Snacky.builder().setView(cetNewPwd).setText(R.string.pleaseCheckNetwork).error().show()
                        lbConfirm.stopLoading(false) {
                            setPageEditable(true)
                        }
                    })
        })
    }

    /**
     * 设置当前页面是否可编辑
     */
    fun setPageEditable(canEdit: Boolean) {
        cetOldPwd.setCanEdit(canEdit)
        cetNewPwd.setCanEdit(canEdit)
    }
}
