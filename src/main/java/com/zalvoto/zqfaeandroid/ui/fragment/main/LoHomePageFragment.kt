/*
 * Home screen for a user who is not logged in. It wires the title bar's scan button, four entries
 * that open one web page with different index values, a tip link and a login button. On every
 * resume inside a LogoutMainActivity whose changeMainActivityRes is false, it does one of two
 * things. If the privacy policy is already agreed it schedules a version check, otherwise it shows
 * the privacy dialog, whose agree path schedules the same check. The scheduled task is kept in
 * updateTask and handed to CommonUtil.cancel in onPause.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.account.AboutUsActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.scan.QrCodeScannerActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

import com.google.gson.JsonArray

class LoHomePageFragment : BaseFragment() {
    /**
     * Holds the task returned by CommonUtil.delay in checkNewVersion, null until the first check
     * is scheduled; each new call overwrites it, so onPause only sees the latest one.
     */
    private var updateTask:Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lo_homepage_fragment, container, false)
    }

    override fun onViewCreated(vTree: View, savedInstanceState: Bundle?) {
        super.onViewCreated(vTree, savedInstanceState)
        initTitle()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity

        // Any other host, or a true changeMainActivityRes, skips both the dialog and the check;
        // because this runs on each resume, the dialog reappears every time the fragment returns
        // while the policy is still unagreed.
        if (mainActivity is LogoutMainActivity && !mainActivity.changeMainActivityRes) {
            if (AppApplication.instance.preference.userAgreePrivacyPolicy) {
                checkNewVersion()
            } else {
                val fragmentManager = this.fragmentManager
                // With no fragment manager, no dialog is shown and nothing else happens on this
                // resume.
                if (fragmentManager != null) {
                    val dialog = PrivacyPolicyDialog()
                    dialog.setOnKeyListener(object : PrivacyPolicyDialog.SimpleKeyListener() {
                        override fun onAgreeClickHandler() {
                            super.onAgreeClickHandler()
                            checkNewVersion()
                        }

                        override fun onNotAgreeClickHandler() {
                            super.onNotAgreeClickHandler()
                            // Declining starts no update check and ends the app through
                            // AppApplication.exit after a CommonUtil.delay of 0.22.
                            CommonUtil.delay(0.22f) { AppApplication.instance.exit() }
                        }

                        override fun onRegistProtocolClickHandler(url: String) {
                            // The dialog is closed before the page opens; coming back from the
                            // page resumes this fragment, which shows the dialog again if the
                            // policy is still unagreed.
                            dialog.dismissAllowingStateLoss()
                            CommonUtil.delay(0.06f) {
                                startWebPage(commonContext.getString(R.string.registProtocolTitle), url)
                            }
                        }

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
        CommonUtil.cancel(updateTask)
    }

    private fun initTitle() {
        // INVISIBLE keeps the left icon's space in the title bar, unlike GONE.
        requireView().findViewById<IconTextView>(R.id.itvLeft).visibility = View.INVISIBLE
        requireView().findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.homePage)

        requireView().findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconScan)
        requireView().findViewById<IconTextView>(R.id.itvRight).setOnClickListener {

            val intent = Intent(commonContext, QrCodeScannerActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initViews() {
        // The four entries differ only in the index they pass: llCompany 0, llTradingFloor 1,
        // llAssetManage 2, llSecure 3.
        requireView().findViewById<LinearLayout>(R.id.llCompany).setOnClickListener {
            openAboutUsPage(0)
        }

        requireView().findViewById<LinearLayout>(R.id.llTradingFloor).setOnClickListener {
            openAboutUsPage(1)
        }

        requireView().findViewById<LinearLayout>(R.id.llAssetManage).setOnClickListener {
            openAboutUsPage(2)
        }

        requireView().findViewById<LinearLayout>(R.id.llSecure).setOnClickListener {
            openAboutUsPage(3)
        }

        requireView().findViewById<TextView>(R.id.tvTip).setOnClickListener {
            // When CommonUtil.isFastDoubleClick returns true the tap is ignored, so one burst of
            // taps starts at most one activity.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(commonContext, AboutUsActivity::class.java)
            // If an AboutUsActivity is already in the task, the activities above it are finished
            // instead of stacking another copy on top.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // Requires the host activity to be a BaseActivity, or the cast throws.
            AppApplication.instance.openLoginFlow(this.activity as BaseActivity)
        }
    }

    internal fun checkNewVersion() {
        WebRequest.cancel("https://app.finance.example/AppBackstage/cr/checkUpdate")
        // The request goes out after a CommonUtil.delay of 3, not at once.
        updateTask = CommonUtil.delay(3f) {
            // Example: with version code 42 the body is {'versionCode' : '42', 'type' : '0',
            // 'toNewest' : '0'}, where type and toNewest are always '0'.
            val request =
                "{'versionCode' : '${PackageUtil.getVersionCode(commonContext)}', 'type' : '0', 'toNewest' : '0'}"

            WebRequest.post(request, "cr/checkUpdate", onSuccess = { data: JsonArray ->
                val mainActivity = activity as? LogoutMainActivity
                if (mainActivity != null) {
                    // The host is read again here because the reply can arrive after the fragment
                    // has left its activity; with no LogoutMainActivity the result is dropped.
                    // Only element 0 of the reply is used, so the array must not be empty.
                    AppApplication.instance.checkUpdate(data[0].jsonObjectValue(), mainActivity, fragmentManager)
                }
            })
        }
    }

    private fun openAboutUsPage(index: Int) {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }
        // The app name serves as both title and share description. Example: index 2 gives the
        // address ending in aboutUs.html?index=2.
        val title = getString(R.string.apkName)
        val intent = Intent(commonContext, WebKitActivity::class.java)
        intent.run {
            putExtra("titleStr", title)
            putExtra("url", "https://app.finance.example/about/aboutUs.html?index=$index")
            putExtra("desc", title)
            putExtra("subDesc", getString(R.string.aboutUsDescription))
            putExtra("share", true)
        }
        startActivity(intent)
    }

    /**
     * Used by the dialog's protocol links; unlike openAboutUsPage it has no double-click guard,
     * sets no subDesc and turns sharing off.
     */
    internal fun startWebPage(title: String, url: String) {
        val intent = Intent(commonContext, WebKitActivity::class.java)
        intent.run {
            putExtra("url", url)
            putExtra("titleStr", title)
            putExtra("desc", title)
            putExtra("share", false)
        }
        startActivity(intent)
    }
}
