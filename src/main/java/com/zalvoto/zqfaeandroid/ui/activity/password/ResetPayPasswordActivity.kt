/*
 * Lets the user set a new pay password after an earlier step has passed a phone and verification
 * code as intent extras. The confirm button validates the six-digit entry, hashes it with MD5 and
 * posts it with the code to "uc/resetPayPwd". While the request runs, the field is locked and the
 * button shows loading. Every outcome unlocks the field again, and success also calls
 * closeResetPayPwdFlow, which acts on the flow this activity joins at startup.
 */
package com.zalvoto.zqfaeandroid.ui.activity.password

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.reset_pay_password_activity.*

class ResetPayPasswordActivity : BaseActivity() {
    private var phone : String = ""
    var code : String = ""

    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_pay_password_activity)
        initTitle()
        initViews()
    }

    private fun initTitle(){
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews(){
        // Adds this screen to the application's reset-pay-password flow list, which
        // closeResetPayPwdFlow acts on after a successful reset.
        AppApplication.instance.resetPayPwdFlow.add(this)

        cetPassword.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The digits-only key listener and the length filter together cap input at six digits;
        // checkPayPassword still decides whether the entry is acceptable.
        cetPassword.getEditText().keyListener = DigitsKeyListener.getInstance("0123456789")
        cetPassword.getEditText().filters = arrayOf(InputFilter.LengthFilter(6))

        phone = intent.getStringExtra("phone") ?: ""
        code = intent.getStringExtra("code") ?: ""
        // Without both extras the request cannot be built, so the screen toasts and closes before
        // the confirm button is wired.
        if (phone.isEmpty() || code.isEmpty()){
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }
        lbConfirm.setOnClickListener {
            // The keyboard is hidden before the double-click check, so a rapid second tap that is
            // ignored still hides it.
            ScreenUtil.hideSoftKeyboard(this@ResetPayPasswordActivity, cetPassword.getEditText())
            if (CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onConfirmClickHandler()
        }
    }

    private fun onConfirmClickHandler(){
        val password : String = cetPassword.getText()

        // Repeats the startup check, although initViews already exits when either extra is empty.
        if (phone.isEmpty() || code.isEmpty()){
            Snacky.builder().setView(cetPassword).setText(R.string.preStepArgumentsError).error().show()
            return
        }

        if (password.isEmpty()){
            Snacky.builder().setView(cetPassword).setText(R.string.pleaseInputPayPassword).error().show()
            return
        }

        if (!password.checkPayPassword()){
            Snacky.builder().setView(cetPassword).setText(R.string.payPwdTip).error().show()
            return
        }

        val userInfo : UserInfo? = AppApplication.instance.userInfo
        if (null == userInfo){
            R.string.pleaseLoginFirst.toast(this)
            return
        }

        val md5Pwd : String = password.toMd5()
        // The phone sent comes from the logged-in userInfo, not the phone extra, and only the MD5
        // hash of the password leaves the device.
        val params : String = "{'phone' : '" + userInfo.phone + "', 'code' : '" + code + "', 'newPwd' : '" + md5Pwd + "'}"

        // Locks the field so the password cannot change while the request is in flight.
        setPageEditable(false)
        lbConfirm.startLoading {
            WebRequest.post(
                params,
                "uc/resetPayPwd",
                errMsgView = cetPassword,
                onSuccess = { _ : JsonArray ->
                    R.string.setPayPwdSuccess.toast(this)
                    lbConfirm.stopLoading(true) {
                        setPageEditable(true)
                        // Runs only after the success animation of lbConfirm finishes.
                        AppApplication.instance.closeResetPayPwdFlow()
                    }
                },
                onError = { _ : Int, _ : String ->
                    lbConfirm.stopLoading(false) {
                        setPageEditable(true)
                    }
                },
                onNetError = { _ : Exception ->
                    lbConfirm.stopLoading(false) {
                        setPageEditable(true)
                    }
                }
            )
        }
    }

    // Only the password field is toggled; the confirm button's busy state is managed separately
    // through lbConfirm.
    fun setPageEditable(canEdit: Boolean) {
        cetPassword.setCanEdit(canEdit)
    }
}
