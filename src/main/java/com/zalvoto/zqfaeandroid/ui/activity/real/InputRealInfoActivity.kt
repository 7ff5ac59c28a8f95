/*
 * Collects a name and certificate number, checks them locally, then posts them with the logged-in
 * user's account and phone to the "uc/verifyCertNo" endpoint. On success it builds a new global
 * UserInfo from the entered values and fields the server returns, then opens
 * ConfirmRealInfoActivity with the transferredAccount flag. The input fields are locked while the
 * request runs. On success they unlock once the next screen has started; on an error or network
 * failure they unlock when the loading button stops.
 */
package com.zalvoto.zqfaeandroid.ui.activity.real

import android.content.Intent
import android.os.Bundle
import android.text.method.DigitsKeyListener
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.watcher.CertNoTextWatcher
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.checkCertificateID
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.input_real_info_activity.*
import java.util.Locale

class InputRealInfoActivity : BaseActivity() {
    /**
     * Filled from the server response in verifyUser and forwarded to the confirmation screen as an
     * intent extra.
     */
    private var transferredAccount: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.input_real_info_activity)

        initTitle()
        initViews()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Only digits and X or x can be typed; the lowercase x is upper-cased before validation.
        val listener = DigitsKeyListener.getInstance("0123456789Xx")
        cetCertNo.getEditText().keyListener = listener
        cetCertNo.addTextChangedListener(CertNoTextWatcher(cetCertNo))

        lbNextStep.setOnClickListener {
            // Ignores rapid repeated taps so that at most one verification request starts per
            // burst of clicks.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val name = cetName.getTrimText()
            // Upper-casing means a typed "x" reaches checkCertificateID and the server as "X".
            val certNo = cetCertNo.getTrimText().toUpperCase(Locale.getDefault())

            if (name.isEmpty() || certNo.isEmpty()) {
                Snacky.builder()
                    .setView(cetName)
                    .setText(R.string.nameAndCertNoCanNotBeNull)
                    .error()
                    .show()
                return@setOnClickListener
            }

            if (!certNo.checkCertificateID()) {
                Snacky.builder()
                    .setView(cetName)
                    .setText(R.string.certNoIsWrong)
                    .error()
                    .show()
                return@setOnClickListener
            }
            // A logged-in user is required because the request body takes account and phone from
            // it.
            val userInfo = AppApplication.instance.userInfo
            if (userInfo == null) {
                Snacky.builder().setView(cetName).setText(R.string.pleaseLoginFirst).error().show()
                return@setOnClickListener
            } else {
                verifyUser(userInfo, name, certNo)
            }
        }
    }


    private fun verifyUser(userInfo: UserInfo, name: String, certNo: String) {
        // The fields are locked before loading starts so the values cannot change while the
        // request is in flight.
        setPageEditable(false)
        lbNextStep.startLoading {
            val jsonObjectString = JsonObject().apply {
                addProperty("account", userInfo.account)
                addProperty("phone", userInfo.phone)
                addProperty("name", name)
                addProperty("certNo", certNo)
            }.toString()
            // In the UserInfo built on success, the entered name and certNo replace the stored
            // ones, and sex, birthday and location come from result[0]. Every other field is
            // copied from the old record, apart from the literals "P01" and -1. The constructor is
            // positional, so the argument order must match UserInfo's parameters.
            WebRequest.post(
                jsonObjectString,
                "uc/verifyCertNo",
                errMsgView = cetName,
                onSuccess = { result ->
                    val jsonObject = result[0].jsonObjectValue()
                    transferredAccount = jsonObject.booleanValue("transferredAccount")
                    val newUserInfo = UserInfo(
                        userInfo.account, userInfo.phone, userInfo.password,
                        userInfo.status, name, certNo, "P01",
                        jsonObject.stringValue("sex"), jsonObject.stringValue("birthday"),
                        jsonObject.stringValue("location"), userInfo.email,
                        userInfo.userType, -1, userInfo.hasHeadImage,
                        userInfo.alreadySetPayPassword, userInfo.userTag,
                        userInfo.isHsUser, userInfo.hsUserId, userInfo.hsMemberAccount,
                        userInfo.hsFundAccount, userInfo.registSource,
                        userInfo.onlineReferrerName, userInfo.onlineReferrerPhone,
                        userInfo.offlineReferrerName, userInfo.offlineReferrerPhone,
                        userInfo.brokerAccount, userInfo.isQualified,
                        userInfo.qualifiedDate, userInfo.qualifiedValidateDay,
                        userInfo.qualifiedPicCount, userInfo.token, userInfo.userHsInfo
                    )
                    AppApplication.instance.userInfo = newUserInfo

                    lbNextStep.stopLoading(true) {
                        val intent = Intent(this, ConfirmRealInfoActivity::class.java)
                        intent.putExtra("transferredAccount", transferredAccount)
                        startActivity(intent)
                        setPageEditable(true)
                        // Finishing is deferred through CommonUtil.delay so the new activity is
                        // launched before this task is removed.
                        CommonUtil.delay(0.26f) {
                            this.finishAndRemoveTask()
                        }
                    }
                },
                onError = { _, _ ->
                    lbNextStep.stopLoading(false) {
                        setPageEditable(true)
                    }
                },
                onNetError = { _ ->
                    lbNextStep.stopLoading(false) {
                        setPageEditable(true)
                    }
                })
        }
    }

    /**
     * Both inputs are always toggled together, so the form is either fully editable or fully
     * locked.
     */
    private fun setPageEditable(canEdit: Boolean) {
        cetName.setCanEdit(canEdit)
        cetCertNo.setCanEdit(canEdit)
    }
}
