/*
 * Shows the finance tab for a logged-out user: a title bar with its left icon hidden, and a login
 * button that starts the login flow. On each resume, when hosted by a LogoutMainActivity whose
 * changeMainActivityRes is false, it runs the version check right away if the user has agreed to
 * the privacy policy. Otherwise it first shows PrivacyPolicyDialog and checks only after the user
 * agrees. The check is deferred through CommonUtil.delay, and its handle is kept in updateTask so
 * that onPause can cancel it. The dialog's protocol links lead to startWebPage, which opens
 * WebKitActivity.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

class LoFinanceFragment : BaseFragment() {
    /**
     * Handle returned by CommonUtil.delay for the pending version check; it is null until
     * checkNewVersion runs, and each call overwrites it.
     */
    private var updateTask: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lo_finance_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity
        // In any other host, or when changeMainActivityRes is true, resume neither shows the
        // dialog nor checks for updates.
        if (mainActivity is LogoutMainActivity && !mainActivity.changeMainActivityRes) {
            val showProtocol = !AppApplication.instance.preference.userAgreePrivacyPolicy
            if (!showProtocol) {
                checkNewVersion()
            } else {
                // If fragmentManager is null, no dialog is shown and no check is scheduled on this
                // resume.
                fragmentManager?.let {
                    PrivacyPolicyDialog().apply {
                        setOnKeyListener(object : PrivacyPolicyDialog.SimpleKeyListener() {
                            override fun onAgreeClickHandler() {
                                super.onAgreeClickHandler()

                                checkNewVersion()
                            }

                            override fun onNotAgreeClickHandler() {
                                super.onNotAgreeClickHandler()

                                // Declining exits the whole application after a 0.22 delay rather
                                // than just closing this screen.
                                CommonUtil.delay(0.22f) {
                                    AppApplication.instance.exit()
                                }
                            }

                            override fun onRegistProtocolClickHandler(url: String) {
                                // The dialog is dismissed even if state is already saved, and the
                                // web page opens 0.06 later.
                                dismissAllowingStateLoss()
                                CommonUtil.delay(0.06f) {
                                    startWebPage(this@LoFinanceFragment.commonContext.getString(R.string.registProtocolTitle), url)
                                }
                            }

                            override fun onPrivacyProtocolClickHandler(url: String) {
                                dismissAllowingStateLoss()
                                CommonUtil.delay(0.06f) {
                                    startWebPage(this@LoFinanceFragment.commonContext.getString(R.string.privacyProtocol), url)
                                }
                            }
                        })
                    }.show(it)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops a check that has not fired yet; the next resume schedules it
        // again.
        CommonUtil.cancel(updateTask)
    }

    private fun initTitle() {
        requireView().findViewById<IconTextView>(R.id.itvLeft).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.finance)
    }

    private fun initViews() {
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Taps that isFastDoubleClick flags are dropped, so the login flow is not opened
            // twice.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            // The cast throws if the host activity is not a BaseActivity.
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }
    }

    internal fun checkNewVersion() {
        val urlStr = "https://ucapp.example/AppBackstage/cr/checkUpdate"
        WebRequest.cancel(urlStr)
        updateTask = CommonUtil.delay(3f) {
            // The body is built by concatenation with single quotes; for version code 12 it reads
            // {'versionCode' : '12', 'type' : '0', 'toNewest' : '0'}.
            val jsonData = "{'versionCode' : '" + PackageUtil.getVersionCode(commonContext) + "', 'type' : '" +
                    0 + "', 'toNewest' : '0'}"
            WebRequest.post(jsonData, "cr/checkUpdate", onSuccess = { dataArr ->
                val mainActivity = activity as? LogoutMainActivity
                if (mainActivity != null) {
                    // Only the first element of the response array is used, and it is dropped if
                    // the host is no longer a LogoutMainActivity when the reply arrives.
                    AppApplication.instance.checkUpdate(dataArr.get(0).jsonObjectValue(),
                            mainActivity, fragmentManager)
                }
            })
        }
    }

    internal fun startWebPage(title: String, url: String) {
        val webIntent = Intent(commonContext, WebKitActivity::class.java)
        webIntent.putExtra("url", url)
        webIntent.putExtra("titleStr", title)
        // The same title fills both titleStr and desc, and sharing is turned off for these pages.
        webIntent.putExtra("desc", title)
        webIntent.putExtra("share", false)
        startActivity(webIntent)
    }
}
