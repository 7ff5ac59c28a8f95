/*
 * Shows the ways a user who has not yet passed qualification can continue: fill money, upload
 * qualifying files, or call customer service. onCreate runs initTitle, initViews and initData in
 * that order. initViews adds the activity to the shared qualifyUserFlow, and the fill-money path
 * later closes that flow. The leftQualifyProgress field links the methods: initData sets it from
 * the launching intent, and the upload click passes it on.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.qualify_user_ways_activity.*

class QualifyUserWaysActivity : BaseActivity() {

    // Fallback amount, kept when the launching intent carries no leftQualifyProgress extra;
    // initData then overwrites or keeps it.
    private var leftQualifyProgress = "500000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qualify_user_ways_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        itvLeft.setOnClickListener {
            this@QualifyUserWaysActivity.finish()
        }
    }

    private fun initViews() {
        // Puts this screen in the app-wide qualifyUserFlow, the same flow closeQualifyUserFlow
        // acts on after the fill-money page opens.
        AppApplication.instance.qualifyUserFlow.add(this@QualifyUserWaysActivity)

        llFillMoney.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            //验证用户资格    快捷通道激活卡失效时屏蔽快捷通道选项
            val qualifyResult = AppApplication.instance.checkUserUndoneSteps(this@QualifyUserWaysActivity, intArrayOf(1, 1, 1, 1, 0), true)
            // A null result sends the user into the login flow; false ends the click with no
            // further action here, so only true moves on.
            if (qualifyResult == null) {
                AppApplication.instance.openLoginFlow(this@QualifyUserWaysActivity, false)
                return@setOnClickListener
            } else if (!qualifyResult) {
                return@setOnClickListener
            }
            //若快捷通道快捷卡还是失效状态，则显示提示弹框
            val userInfo = AppApplication.instance.getUserInfo()
            val userHsInfo = userInfo?.userHsInfo
            val bankCardInfo = userHsInfo?.bankCardInfo
            // A bank card that needs activation shows a dialog and stops the click before any
            // fill-money page is opened.
            if (bankCardInfo != null && bankCardInfo.isNeedActive) {
                AppApplication.instance.generateCiDialog(
                    this@QualifyUserWaysActivity.getString(R.string.canNotUseShortCutAnyMore),
                    this@QualifyUserWaysActivity.getString(R.string.canNotUseShortCutAnyMoreTip),
                    this@QualifyUserWaysActivity.getString(R.string.iKnow)
                )
                    .show(supportFragmentManager)
                return@setOnClickListener
            }

            // The flow is closed only if the page opened (true), and only after a 0.6 delay, not
            // right away.
            if (AppApplication.instance.openFillMoneyPage(this@QualifyUserWaysActivity)) {
                CommonUtil.delay(0.6f) {
                    AppApplication.instance.closeQualifyUserFlow()
                }
            }
        }

        llUploadFile.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // The same check and null/false handling as the fill-money click; this click does not
            // check the bank card.
            val qualifyResult = AppApplication.instance.checkUserUndoneSteps(this@QualifyUserWaysActivity, intArrayOf(1, 1, 1, 1, 0), true)
            if (qualifyResult == null) {
                AppApplication.instance.openLoginFlow(this@QualifyUserWaysActivity, false)
                return@setOnClickListener
            } else if (!qualifyResult) {
                return@setOnClickListener
            }

            val intent = Intent(this@QualifyUserWaysActivity, UploadQualifyFilesActivity::class.java)
            // Forwards the value initData settled on, either the intent extra or the fallback.
            intent.putExtra("leftQualifyProgress", leftQualifyProgress)
            startActivity(intent)
        }

        llCallCustomerService.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            AppApplication.instance.callCustomerService()
        }
    }

    private fun initData() {
        // A missing extra makes getStringExtra return null, so the !! throws; the catch turns that
        // into the fallback amount.
        leftQualifyProgress = try {
            intent.getStringExtra("leftQualifyProgress")!!
        } catch (e: Exception) {
            "500000"
        }
        // Formatted once and used in both tip strings, so both tips always show the same figure.
        val formatLeftQualifyProgress = NumberUtil.format(leftQualifyProgress)

        tvFillMoneyTip.text = String.format(getString(R.string.fillMoneyForQualifyTip), formatLeftQualifyProgress)
        tvUploadFileTip.text = String.format(getString(R.string.uploadFileForQualifyTip), formatLeftQualifyProgress)

        //按钮状态刷新
        val userInfo = AppApplication.instance.getUserInfo()
        // A null user and an already qualified user each get a toast and close the screen;
        // isUserStillQualified is checked before isQualified == 1.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this@QualifyUserWaysActivity)
            finish()
            return
        } else if (userInfo.isUserStillQualified()) {
            R.string.userAlreadyPassQualify.toast(this@QualifyUserWaysActivity)
            finish()
            return
        } else if (userInfo.isQualified == 1) {
            //资格已添加成功，上传文件按钮置灰
            llUploadFile.isEnabled = false
            itvUploadFileForward.visibility = View.GONE
            tvUploadFile.setTextColor(ContextCompat.getColor(this@QualifyUserWaysActivity, R.color.textColorNormal))
            tvUploadFileTip.setTextColor(ContextCompat.getColor(this@QualifyUserWaysActivity, R.color.textColorNormal))
        } else {
            // Sets all four properties back to their enabled look, matching each one changed in
            // the greyed-out branch.
            llUploadFile.isEnabled = true
            itvUploadFileForward.visibility = View.VISIBLE
            tvUploadFile.setTextColor(ContextCompat.getColor(this@QualifyUserWaysActivity, R.color.textColorDark))
            tvUploadFileTip.setTextColor(ContextCompat.getColor(this@QualifyUserWaysActivity, R.color.textColorDark))
        }
    }

}
