/*
 * Takes a phone number as the first step of the login flow. It asks the server whether that number
 * is registered and opens either the password screen or the registration code screen. onCreate
 * runs initTitle, initViews and initData in that order. initViews wires the phone field and the
 * next-step button. initData then reads phone, referrer and name from the launching intent. A
 * valid phone from the intent locks the field, and that locked state is passed on to the password
 * screen.
 */
package com.zalvoto.zqfaeandroid.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.watcher.PhoneTextWatcher
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.boolean_
import com.zalvoto.zqfaeandroid.util.extension.checkPhone
import com.zalvoto.zqfaeandroid.util.extension.toPhoneFormat
import androidx.core.content.ContextCompat
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.login_activity.*

/**
 * 登录界面1
 */
class LoginActivity : BaseActivity() {
    private var phone = ""

    // Read from the intent and forwarded only to the registration screen.
    private var referrer = ""


    // 手机号是否可以修改，true：可以修改，false：不可以修改
    private var canModifyPhone = true

    // Like referrer, only forwarded to the registration screen.
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        initTitle()
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1000 (the password screen launch) returning result 1000 refills the field;
        // a missing or invalid phone in the result is ignored.
        if (requestCode == 1000 && resultCode == 1000) {
            val phone = data?.getStringExtra("phone") ?: ""
            if (phone.checkPhone()) {
                cetPhone.setText(phone)
                cetPhone.clearFocus()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back also calls closeLoginFlow, the same call the close icon in initTitle makes.
        AppApplication.getInstance().closeLoginFlow()
    }

    /**
     * 初始化页面标题
     */
    private fun initTitle() {
        itvLeft.setText(R.string.iconClose)
        itvLeft.setOnClickListener {
            AppApplication.getInstance().closeLoginFlow()
        }
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // Adds this activity to the application's loginFlow, on the same application object whose
        // closeLoginFlow the back and close handlers call.
        AppApplication.getInstance().loginFlow.add(this)

        cetPhone.setInputType(InputType.TYPE_CLASS_NUMBER)
        cetPhone.addTextChangedListener(PhoneTextWatcher(cetPhone))

        lbNextStep.setOnClickListener {
            // The keyboard is hidden before the double-click guard, so it hides even when a fast
            // repeat click returns early.
            ScreenUtil.hideSoftKeyboard(this, cetPhone.getEditText())
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val phoneStr = cetPhone.getTrimText()
            if (!phoneStr.checkPhone()) {
                Snacky.builder().setView(cetPhone).setText(R.string.inputMobileTip).error().show()
                return@setOnClickListener
            }

            // Editing stays off during the request so the field cannot change under phoneStr; each
            // of the three result callbacks below turns it back on.
            setPageEditable(false)
            lbNextStep.startLoading {
                WebRequest.post(
                        "{'phone' : '$phoneStr'}",
                        "uc/isRegisted",
                        null,
                        cetPhone,
                        false,
                        {},
                        {},
                        { bodyJsonArray ->
                            lbNextStep.stopLoading(true) {
                                // 根据isRegisted是否true，跳转到登录界面2或注册界面2
                                val isRegisted = bodyJsonArray[0].asJsonObject.boolean_("isRegisted")
                                // Compared with true so that a null from boolean_ is treated like
                                // false and leads to registration.
                                if (isRegisted == true) {
                                    jump2LoginPassword(phoneStr)
                                } else {
                                    jump2RegistCode(phoneStr)
                                }
                                // Runs after the jump is started, so the field is editable again
                                // when the user comes back.
                                setPageEditable(true)
                            }
                        },
                        { _, _ ->
                            lbNextStep.stopLoading(false) {
                                // Both failure callbacks stop loading with false and restore
                                // editing without navigating.
                                setPageEditable(true)
                            }
                        },
                        { _ ->
                            lbNextStep.stopLoading(false) {
                                setPageEditable(true)
                            }
                        },
                        {}, false
                )
            }
        }
    }

    /**
     * 初始化从其他页面携带过来的数据
     */
    private fun initData() {
        phone = intent.getStringExtra("phone") ?: ""
        referrer = intent.getStringExtra("referrer") ?: ""
        name = intent.getStringExtra("name") ?: ""

        // A valid intent phone is shown formatted and the field is disabled. For example, the
        // phone from a caller carries through to the password screen with canModifyPhone false.
        if (phone.isNotEmpty() && phone.checkPhone()) {
            cetPhone.setText(phone.toPhoneFormat())
            cetPhone.setTextColor(ContextCompat.getColor(this, R.color.textColorNormal))
            cetPhone.isEnabled = false
            canModifyPhone = false
        } else {
            // With no usable phone the field stays enabled and the phone can be modified.
            cetPhone.setTextColor(ContextCompat.getColor(this, R.color.textColorDark))
            canModifyPhone = true
        }
    }

    /**
     * 设置页面上可编辑视图是否可编辑
     */
    internal fun setPageEditable(canEdit: Boolean) {
        cetPhone.setCanEdit(canEdit)
    }

    /**
     * 跳转到登录界面2
     */
    internal fun jump2LoginPassword(phoneStr: String) {
        val intent = Intent(this, LoginPasswordActivity::class.java)
        intent.putExtra("phone", phoneStr)
        // Lets the password screen know whether this screen had locked the phone.
        intent.putExtra("canModifyPhone", canModifyPhone)
        startActivityForResult(intent, 1000)
    }

    /**
     * 跳转到注册界面2
     */
    internal fun jump2RegistCode(phoneStr: String) {
        val intent = Intent(this, RegistCodeActivity::class.java)
        intent.putExtra("phone", phoneStr)
        intent.putExtra("referrer", referrer)
        intent.putExtra("name", name)
        // Started without a request code, so onActivityResult never refills the field from this
        // screen.
        startActivity(intent)
    }
}
