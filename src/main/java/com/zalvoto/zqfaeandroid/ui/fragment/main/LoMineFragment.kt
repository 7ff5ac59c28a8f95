/*
 * Shows the "mine" tab to a user who is not logged in. The profile card, the rows and the feedback
 * button all start the login flow, and only flKnowJQLC opens the about page. On resume, when the
 * host is LogoutMainActivity and its changeMainActivityRes is false, it does one of two things: if
 * the privacy policy was already accepted it schedules an update check, and otherwise it shows
 * PrivacyPolicyDialog, whose agree button schedules the same check and whose decline button exits
 * the app. The check waits in updateTask, which onPause cancels.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.scan.QrCodeScannerActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

import kotlinx.android.synthetic.main.lo_mine_fragment.*

class LoMineFragment : BaseFragment() {
    // Handle of the pending delayed update check, set by checkNewVersion. It stays null until the
    // first check is scheduled.
    private var updateTask: Runnable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTitle()
        initViews()
    }

    override fun onResume() {
        super.onResume()

        val baseActivity = activity
        // Any other host, or a LogoutMainActivity with changeMainActivityRes set, gets neither the
        // dialog nor the update check on this resume.
        if (baseActivity is LogoutMainActivity && !baseActivity.changeMainActivityRes) {
            val appState = AppApplication.instance
            val sPref = appState.preference
            val userAgreePrivacyPolicy = sPref.userAgreePrivacyPolicy
            if (userAgreePrivacyPolicy) {
                checkNewVersion()
            } else {
                // If the fragment manager is null, nothing is shown and no check is scheduled, so
                // the user is asked again on a later resume.
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val dialog = PrivacyPolicyDialog()
                    dialog.setOnKeyListener(object : PrivacyPolicyDialog.SimpleKeyListener() {
                        override fun onAgreeClickHandler() {
                            super.onAgreeClickHandler()
                            checkNewVersion()
                        }

                        override fun onNotAgreeClickHandler() {
                            super.onNotAgreeClickHandler()
                            // Declining does not exit at once; AppApplication.exit runs through
                            // CommonUtil.delay.
                            CommonUtil.delay(0.22f) {
                                val appApplication = AppApplication.instance
                                appApplication.exit()
                            }
                        }

                        //注册协议
                        override fun onRegistProtocolClickHandler(url: String) {
                            // The dialog is dismissed before the page opens. Because onResume
                            // repeats the preference test, the dialog is shown again when this
                            // fragment resumes and the policy is still not accepted.
                            dialog.dismissAllowingStateLoss()
                            CommonUtil.delay(0.06f) {
                                startWebPage(commonContext.getString(R.string.registProtocolTitle), url)
                            }
                        }

                        //隐私政策
                        override fun onPrivacyProtocolClickHandler(url: String) {
                            dialog.dismissAllowingStateLoss()
                            CommonUtil.delay(0.06f) {
                                startWebPage(commonContext.getString(R.string.privacyProtocol), url)
                            }
                        }
                    })
                    dialog.show(fragmentManager)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Cancelling the delayed task means a check scheduled shortly before leaving the screen
        // never sends its request.
        CommonUtil.cancel(updateTask)
    }

    private fun initTitle() {
        tbTitle.setBackgroundColor(ContextCompat.getColor(commonContext, R.color.primaryLight))
        tvTitle.setTextColor(Color.WHITE)
        itvRight.setTextColor(Color.WHITE)

        tvTitle.text = getString(R.string.mine)

        // INVISIBLE hides the left icon but keeps its layout space.
        itvLeft.visibility = View.INVISIBLE

        itvRight.text = getString(R.string.iconScan)
        itvRight.visibility = View.VISIBLE
        itvRight.setOnClickListener {
            val intent = Intent(commonContext, QrCodeScannerActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initViews() {

        // Fills knowFormatStr with the app name from R.string.apkName.
        tvKnowUs.text = String.format(getString(R.string.knowFormatStr), getString(R.string.apkName))

        cvHead.setOnClickListener { openLoginPage() }

        llMyBuy.setOnClickListener { openLoginPage() }
        llMyHold.setOnClickListener { openLoginPage() }
        llMyContract.setOnClickListener { openLoginPage() }
        llMyTransfer.setOnClickListener { openLoginPage() }
        llAppointment.setOnClickListener { openLoginPage() }
        llPayBackCalendar.setOnClickListener { openLoginPage() }
        llSpecial.setOnClickListener { openLoginPage() }
        llMyHonor.setOnClickListener { openLoginPage() }

        llAccountInfo.setOnClickListener { openLoginPage() }
        llMemberCenter.setOnClickListener { openLoginPage() }
        llHelpCenter.setOnClickListener { openLoginPage() }
        llInviteFriends.setOnClickListener { openLoginPage() }

        flKnowJQLC.setOnClickListener { openAboutUsPage() }

        tvFeedback.setOnClickListener { openLoginPage() }
    }

    //打开登录流程
    private fun openLoginPage() {
        // Debounces repeated taps; openAboutUsPage uses the same guard.
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val appState = AppApplication.instance
        // This is a hard cast, so it needs the fragment to be attached to a BaseActivity when the
        // tap arrives.
        val baseActivity = activity as BaseActivity
        appState.openLoginFlow(baseActivity)
    }

    //打开关于我们页
    private fun openAboutUsPage(index: Int = 0) {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val titleStr = getString(R.string.apkName)

        val intent = Intent(commonContext, WebKitActivity::class.java)
        intent.putExtra("titleStr", titleStr)
        // The index goes into the query string; the default gives aboutUs.html?index=0. Unlike
        // startWebPage, this page has sharing turned on.
        intent.putExtra("url", "https://app.example/site/about/aboutUs.html?index=" + index)
        intent.putExtra("desc", titleStr)
        intent.putExtra("subDesc", getString(R.string.aboutUsDescription))
        intent.putExtra("share", true)
        startActivity(intent)
    }

    /**
     * 更新检测
     */
    fun checkNewVersion() {
        val url = "https://app.example/AppBackstage/cr/checkUpdate"

        // Calls WebRequest.cancel with this url before a new delayed task replaces updateTask.
        WebRequest.cancel(url)

        updateTask = CommonUtil.delay(3.0f) {
            // Builds a JSON-like body with single quotes. For example, versionCode 12 gives
            // {'versionCode' : '12', 'type' : '0', 'toNewest' : '0'}.
            val params = "{" +
                "'versionCode' : '" + PackageUtil.getVersionCode(commonContext) + "', " +
                "'type' : '0', " +
                "'toNewest' : '0'" +
            "}"

            // The first element of the response data is read as a JSON object and passed with the
            // host and the fragment manager to AppApplication.checkUpdate.
            WebRequest.post(params, "cr/checkUpdate", onSuccess = { data ->
                val appState = AppApplication.instance
                val obj = data[0].jsonObjectValue()
                // The host is LogoutMainActivity, as checked in onResume before scheduling; if the
                // fragment has been detached meanwhile, the response is ignored.
                val baseActivity = activity as? LogoutMainActivity
                if (baseActivity != null) {
                    appState.checkUpdate(obj, baseActivity, fragmentManager)
                }
            })
        }
    }

    // Opens a page without sharing; the title fills both titleStr and desc. The policy dialog's
    // two links use it.
    fun startWebPage(title: String, url: String) {
        val intent = Intent(commonContext, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)

        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it to the container. The synthetic view accessors
        // used by initTitle and initViews resolve against this view, so they work only from
        // onViewCreated on.
        return inflater.inflate(R.layout.lo_mine_fragment, container, false)
    }
}
