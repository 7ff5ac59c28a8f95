/*
 * Lets a logged-in user set, change or clear the account email. On start, the screen shows a login
 * prompt and closes if AppApplication has no userInfo. Otherwise it prefills the field with the
 * stored email. Confirm validates the trimmed input against the stored email, then locks the field
 * and posts the account and email to uc/setUserEmailAddress while the button shows its loading
 * state. Only the callback that stores the new email shows a success toast and finishes; the other
 * two callbacks just stop loading and unlock the field.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.os.Bundle

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.checkEmailAddress
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.set_email_activity.*

class SetEmailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_email_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        lbConfirm.setOnClickListener {
            // The keyboard is hidden before the double-click check, so even a dropped repeat tap
            // closes it.
            ScreenUtil.hideSoftKeyboard(this@SetEmailActivity, cetEmail.getEditText())
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onConfirmClickHandler()
        }
    }

    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this@SetEmailActivity)
            finish()
            return
        }

        if (userInfo.email.isNotEmpty()) {
            cetEmail.setText(userInfo.email)
        }
    }

    private fun onConfirmClickHandler() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this@SetEmailActivity)
            return
        }

        val email = cetEmail.getTrimText()

        if (email.isEmpty() && userInfo.email.isEmpty()) {
            Snacky.builder().setView(cetEmail).setText(R.string.pleaseInputEmailAddress).error().show()
            return
        }

        // This rejects resubmitting the same address, so an unchanged value never reaches the
        // server.
        if (email.compareTo(userInfo.email) == 0) {
            Snacky.builder().setView(cetEmail).setText(R.string.inputEmailAddressIsEqualToOldEmailAddress).error().show()
            return
        }

        if (email.isNotEmpty() && !email.checkEmailAddress()) {
            Snacky.builder().setView(cetEmail).setText(R.string.wrongEmailAddress).error().show()
            return
        }

        setPageEditable(false)
        lbConfirm.startLoading {
            // The body is built by string interpolation with single-quoted values, so clearing the
            // email sends 'email' : ''.
            WebRequest.post("{'account' : '${userInfo.account}', 'email' : '$email'}",
                    "uc/setUserEmailAddress",
                    null,
                    cetEmail,
                    false,
                    {},
                    {},
                    {
                        // The local userInfo is updated and then assigned back through
                        // AppApplication.instance.userInfo, not only mutated in place.
                        userInfo.email = email
                        AppApplication.instance.userInfo = userInfo

                        lbConfirm.stopLoading(true) {
                            // The same request serves both cases, and the toast tells a deletion
                            // apart from a set by whether the submitted email was empty.
                            if (email.isEmpty()) {
                                R.string.deleteEmailAddressSuccess.toast(this@SetEmailActivity)
                            } else {
                                R.string.setEmailAddressSuccess.toast(this@SetEmailActivity)
                            }
                            finish()
                            setPageEditable(true)
                        }
                    },
                    { _: Int, _: String ->
                        lbConfirm.stopLoading(false) { setPageEditable(true) }
                    },
                    { lbConfirm.stopLoading(false) { setPageEditable(true) } })
        }
    }

    // The field is locked before each request and unlocked on every completion path, both success
    // and either failure callback.
    fun setPageEditable(canEdit: Boolean) {
        cetEmail.setCanEdit(canEdit)
    }
}
