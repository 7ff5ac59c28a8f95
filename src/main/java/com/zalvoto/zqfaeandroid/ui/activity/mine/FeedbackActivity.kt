/*
 * Screen that lets a logged-in user send free-text feedback to the server. onCreate loads the
 * layout, then wires the title buttons, wires the submit button and checks the login state. On
 * submit, the trimmed text is checked, the button shows a loading state and the input is locked
 * while a JSON body is posted. The success callback shows a snackbar and closes the screen. The
 * other two callbacks stop the loading state and unlock the input.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.view.View
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.feedback_activity.*

class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        this.itvRight.text = getString(R.string.iconCallCustomer)
        this.itvRight.visibility = View.VISIBLE
        this.itvRight.setOnClickListener {
            AppApplication.getInstance().callCustomerService()
        }
        this.itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        this.lbSubmit.setOnClickListener {
            // The keyboard is hidden before the double-click guard, so even a tap that gets
            // ignored still closes the keyboard.
            ScreenUtil.hideSoftKeyboard(this@FeedbackActivity, cetFeedback.getEditText())
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onSubmitClickHandler()
        }
    }

    private fun initData() {
        if (AppApplication.getInstance().getUserInfo() == null) {
            R.string.pleaseLoginFirst.toast(this)
            // finish only schedules the close. Nothing else runs here because initData is the last
            // call in onCreate.
            finish()
        }
    }

    /**
     * 处理提交按钮点击
     */
    private fun onSubmitClickHandler() {
        // Trimming means input made only of spaces counts as empty and is rejected below.
        val feedback = this.cetFeedback.getText().trim()
        if (feedback.isEmpty()) {
            R.string.pleaseWriteYouFeedback.toast(this)
            return
        }
        val userInfo = AppApplication.getInstance().getUserInfo()
        // The user is checked again because the session may have ended while the screen was open.
        if (userInfo == null) {
            AppApplication.getInstance().openLoginFlow(this)
            return
        }
        this.lbSubmit.startLoading {
            // Locking the input stops the user from editing while the request runs. Every
            // stopLoading callback below unlocks it again.
            this.setPageEditable(false)
            // Built as a JSON object so quotes in the user's text are escaped
            val params = JsonObject().apply {
                addProperty("account", userInfo.account)
                addProperty("phone", userInfo.phone)
                addProperty("name", userInfo.name)
                addProperty("feedback", feedback)
            }
            WebRequest.post(params.toString(), "li/addFeedback", null, this.cetFeedback, false,
                    {}, {}, {
                Snacky.builder()
                        .setView(this.cetFeedback)
                        .setDuration(Snacky.LENGTH_LONG)
                        .setText(R.string.submitFeedbackSuccessTip)
                        .success()
                        .show()
                this.lbSubmit.stopLoading(true) {
                    this.finish()
                    this.setPageEditable(true)
                }
            }, { _, _ ->
                this.lbSubmit.stopLoading(false) {
                    this.setPageEditable(true)
                }
            }, {
                this.lbSubmit.stopLoading(false) {
                    this.setPageEditable(true)
                }
            })
        }
    }

    /**
     * 设置页面是否可编辑
     */
    internal fun setPageEditable(canEdit: Boolean) {
        // Passes the flag to the feedback field's own setCanEdit.
        this.cetFeedback.setCanEdit(canEdit)
    }

}
