/*
 * Shows the user's qualification status and how far their funds are from the 500000 threshold.
 * initData first applies the cached UserInfo, then getQualifyData fetches fresh progress, saves it
 * back to the user info and re-applies the same three-way view state (qualified, pending, not
 * qualified). The progress bar, tip text and a scrolling list of recently qualified users come
 * from that response. leftQualifyProgress links the fetch to the click handler, which opens the
 * finance page, asks the server to grant qualification, or opens QualifyUserWaysActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.string
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.qualify_user_result_activity.*
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date

class QualifyUserResultActivity : BaseActivity() {

    /**
     * Starts at the full 500000 and only changes when a response reports a not-qualified,
     * non-pending user. Until then a click always takes the QualifyUserWaysActivity branch with
     * "500000".
     */
    private var leftQualifyProgress = 500000.toBigDecimal()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qualify_user_result_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.qualifyUser)

        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        // Closes any earlier flow screens before registering this one, so this activity is added
        // to a freshly closed flow.
        AppApplication.instance.closeQualifyUserFlow()
        AppApplication.instance.qualifyUserFlow.add(this)

        //计算ivQualifyResult的高度
        ivQualifyResult.post {
            // Makes the image square (height = width / 1). Posting defers this until layout, when
            // the width is known instead of 0.
            val params = LinearLayout.LayoutParams(ivQualifyResult.width, ivQualifyResult.width / 1)
            ivQualifyResult.layoutParams = params
            ivQualifyResult.requestLayout()
        }

        // Max matches the 500000 used in getQualifyData, where progress is 500000 minus the
        // remaining amount.
        pbMain.max = 500000
        pbMain.progress = 0

        lbQualify.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onQualifyClickHandler()
        }
    }

    private fun initData() {
        // A null result and false both close the screen. Only a true result continues.
        val pass = AppApplication.instance.checkUserUndoneSteps(
                this,
                intArrayOf(1, 0, 0, 0, 0),
        ) ?: let {
            finish()
            return
        }
        if (!pass) {
            finish()
            return
        }
        val userInfo = AppApplication.instance.getUserInfo()!!

        // The cached state is applied first so the screen has content while the request runs.
        // onSuccess repeats this exact branch with server data.
        if (userInfo.isUserStillQualified()) {  //已经完成合格人士认证
            changeViewsForQualifiedUser(userInfo)
        } else if (userInfo.isQualified == 1) {  //待认证
            changeViewsForQualifingUser()
        } else {  //未认证
            changeViewsForUnQualifyUser()
        }

        getQualifyData(userInfo)

        //计算llMain的topMargin
        llMain.post {
            // The margin is 6dp while the progress bar is shown and 0 otherwise. It is posted so
            // it reads the visibility the change methods set just above.
            val params = llMain.layoutParams as FrameLayout.LayoutParams
            params.topMargin = if (pbMain.visibility == View.GONE) 0 else ScreenUtil.dp2px(this@QualifyUserResultActivity, 6f).toInt()
            llMain.layoutParams = params
        }
    }

    /**
     * Used when qualified: hides the progress bar, shows the avatar and turns the button into
     * "invest now". If qualifiedDate is null, the tip shows today's date.
     */
    internal fun changeViewsForQualifiedUser(userInfo: UserInfo) {
        llHead.visibility = View.VISIBLE
        pbMain.visibility = View.GONE
        llQualified.visibility = View.GONE
        tvQualifyTip.text = String.format(getString(R.string.alreadyQualifiedCongratulations), userInfo.qualifiedDate?.toDateStr("yyyy年MM月dd日") ?: Date().toDateStr("yyyy年MM月dd日"))
        lbQualify.setText(getString(R.string.doInvestmentRightNow))
        lbQualify.isEnabled = true
        ivQualifyResult.setImageResource(R.mipmap.qualified_user)
        AppApplication.instance.setUserHeader(sdvHead, false)
    }

    /**
     * Pending review: the button is disabled, so no click action runs in this state.
     */
    private fun changeViewsForQualifingUser() {
        llHead.visibility = View.GONE
        pbMain.visibility = View.GONE
        llQualified.visibility = View.VISIBLE
        tvQualifyTip.text = getString(R.string.qualifingUserTip)
        lbQualify.setText(getString(R.string.qualifing))
        lbQualify.isEnabled = false
        ivQualifyResult.setImageResource(R.mipmap.qualifing_user)
    }

    /**
     * The tip text is not set here; getQualifyData fills it with the progress figures.
     */
    private fun changeViewsForUnQualifyUser() {
        llHead.visibility = View.GONE
        pbMain.visibility = View.VISIBLE
        llQualified.visibility = View.VISIBLE
        lbQualify.setText(getString(R.string.doQualifyRightNow))
        lbQualify.isEnabled = true
        ivQualifyResult.setImageResource(R.mipmap.unqualify_user)
    }

    private fun getQualifyData(userInfo: UserInfo) {
        // The retry action re-sends the same request with the same userInfo object, which
        // onSuccess updates in place.
        WebRequest.post(
                json = "{'account' : '${userInfo.account}'}",
                fUrl = "uc/getUserQualifyProgress",
                loadingFm = supportFragmentManager,
                errMsgView = lbQualify,
                true,
                retryAction = { getQualifyData(userInfo) },
                onSuccess = {
                    val data = it[0].jsonObjectValue()
                    userInfo.isQualified = data.intValue("isQualified")
                    userInfo.qualifiedDate = data.string("qualifiedDate")?.toDateObj()
                    userInfo.qualifiedValidateDay = data.intValue("qualifiedValidateDay")
                    userInfo.qualifiedPicCount = data.intValue("qualifiedPicCount")
                    AppApplication.instance.setUserInfo(userInfo)

                    if (userInfo.isUserStillQualified()) {  //已经完成合格人士认证
                        changeViewsForQualifiedUser(userInfo)
                    } else if (userInfo.isQualified == 1) {  //待认证
                        changeViewsForQualifingUser()
                    } else {  //未认证
                        changeViewsForUnQualifyUser()
                    }

                    if (!userInfo.isUserStillQualified()) {
                        if (userInfo.isQualified != 1) {
                            // Worked example: leftQualifyProgress "120000" gives qualifiedProgress
                            // 380000, progress 380000 and a tip quoting both formatted amounts.
                            // With "0" or a negative value, the tip switches to the
                            // threshold-reached text.
                            leftQualifyProgress = data.stringValue("leftQualifyProgress").toBigDecimal()
                            val qualifiedProgress = 500000.toBigDecimal() - leftQualifyProgress
                            if (leftQualifyProgress <= 0.toBigDecimal()) {  //已达到50W
                                tvQualifyTip.text = getString(R.string.userAlreadyHave50)
                            } else {
                                tvQualifyTip.text = String.format(getString(R.string.qualifyProgress), NumberUtil.format(qualifiedProgress.toPlainString()), NumberUtil.format(leftQualifyProgress.toPlainString()))
                            }

                            // toInt drops any fraction. A negative remaining amount gives a value
                            // above 500000, which ProgressBar clamps to max.
                            pbMain.progress = qualifiedProgress.toInt()
                        }

                        //合格人士滚动信息
                        val qualifiedLastFTList = ArrayList<String>()
                        // Built for both pending and not-qualified users. Each entry masks the
                        // phone with toHidePhone and formats the date as yyyy-MM-dd, or uses the
                        // "today" string when the date is missing.
                        data.jsonArrayValue("qualifiedUserInfo").forEach { qualifiedLastFTList.add(String.format(getString(R.string.qualifiedUserCongratulations), it.jsonObjectValue().stringValue("phone").toHidePhone(), it.jsonObjectValue().string("qualifiedDate")?.toDateObj()?.toDateStr("yyyy-MM-dd") ?: getString(R.string.today))) }
                        vmMain.startWithList(qualifiedLastFTList)
                    }
                }
        )
    }

    /**
     * 马上认证
     */
    private fun onQualifyClickHandler() {
        // The button text doubles as the state flag: only changeViewsForQualifiedUser sets
        // doInvestmentRightNow.
        val bFundingTransfer = lbQualify.getText() == getString(R.string.doInvestmentRightNow)

        if (bFundingTransfer) {
            AppApplication.instance.openFinancePage(activity = this)
        } else {
            // Remaining amount at or below zero means the threshold was met, so the server is
            // asked to grant qualification directly. On success the view switches to qualified,
            // and stopLoading gets true or false by outcome.
            if (leftQualifyProgress <= 0.toBigDecimal()) {
                // Without a stored user, the request is not sent and the user is prompted to log
                // in.
                val userInfo = AppApplication.instance.getUserInfo() ?: let {
                    R.string.pleaseLoginFirst.toast(this)
                    return
                }
                lbQualify.startLoading {
                    WebRequest.post(
                            json = "{'account' : '${userInfo.account}'}",
                            fUrl = "uc/setUserQualifyByAccountBalanceAndProductAmount",
                            errMsgView = lbQualify,
                            onSuccess = {
                                val data = it[0].jsonObjectValue()
                                userInfo.isQualified = data.intValue("isQualified")
                                userInfo.qualifiedDate = data.stringValue("qualifiedDate").toDateObj()
                                AppApplication.instance.setUserInfo(userInfo)

                                changeViewsForQualifiedUser(userInfo)

                                lbQualify.stopLoading(true)
                            },
                            onError = { _, _ -> lbQualify.stopLoading(false) },
                            onNetError = { lbQualify.stopLoading(false) }
                    )
                }
            } else {
                // toPlainString keeps the extra in plain digits (e.g. "500000", not exponent
                // notation) for the next screen.
                val intent = Intent(this, QualifyUserWaysActivity::class.java)
                intent.putExtra("leftQualifyProgress", leftQualifyProgress.toPlainString())
                startActivity(intent)
            }
        }
    }
}
