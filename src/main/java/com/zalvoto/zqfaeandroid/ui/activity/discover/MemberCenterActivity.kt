/*
 * Shows a member-center web page in an X5 WebView and offers a title-bar button that opens a
 * record page in WebKitActivity. Both URLs come from the launching Intent as mUrl and rUrl; if
 * either is missing or empty the activity shows an error toast and closes. After loading mUrl it
 * asks li/getMemberCenterPage for the member-center link and stores it in the application's
 * preferences, without reloading the page already shown. A WebChromeClient drives the progress bar
 * from the page's load progress.
 */
package com.zalvoto.zqfaeandroid.ui.activity.discover

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.member_center_activity.*

/**
 * @Description: 会员中心
 */

class MemberCenterActivity : BaseActivity() {
    // Page shown in the WebView, taken from the "mUrl" extra.
    private var mUrl: String = ""
    // Page opened by the title-bar button, taken from the "rUrl" extra.
    private var rUrl: String = ""
    // Set false by either onReceivedError overload and back to true when a page finishes.
    private var pageLoadSuccess = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_center_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.memberCenter)
        tvRight.text = getString(R.string.getRecord)
        tvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener {
            finish()
        }
        tvRight.setOnClickListener { gotoGetRecord() }
    }

    private fun initViews() {
        wvMain.settings.javaScriptEnabled = true
        // Without network, fall back to cached content
        wvMain.settings.cacheMode = if (WebRequest.getNetworkState(this) == 0) {
            WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            WebSettings.LOAD_DEFAULT
        }
        wvMain.x5WebViewExtension?.setScrollBarFadingEnabled(false)
        wvMain.webViewClient = object : WebViewClient() {
            // An SSL error cancels the load rather than continuing it.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError) {
                handler?.cancel()
            }

            // Older error callback, reporting a code and description; it marks the load as failed.
            override fun onReceivedError(p0: WebView, p1: Int, p2: String, p3: String) {
                super.onReceivedError(p0, p1, p2, p3)
                pageLoadSuccess = false
            }

            // Newer error callback, reporting the failing request; it marks the load as failed
            // too.
            override fun onReceivedError(p0: WebView, p1: WebResourceRequest, p2: WebResourceError) {
                super.onReceivedError(p0, p1, p2)
                pageLoadSuccess = false
            }

            override fun onPageFinished(p0: WebView, p1: String) {
                super.onPageFinished(p0, p1)
                pageLoadSuccess
                pageLoadSuccess = true
            }
        }
        wvMain.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // At 100 the bar is hidden; any lower value shows it at that value, e.g. 40.
                if (newProgress == 100) {
                    pbMain.visibility = View.GONE
                } else {
                    pbMain.visibility = View.VISIBLE
                    pbMain.progress = newProgress
                }
            }
        }
        wvMain.isLongClickable = true
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        wvMain.setOnLongClickListener { true }
    }

    private fun initData() {
        mUrl = intent.getStringExtra("mUrl") ?: ""
        rUrl = intent.getStringExtra("rUrl") ?: ""
        // Both extras are required; an empty string is treated like a missing one.
        if (mUrl.isEmpty() || rUrl.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            // The return keeps loadUrl and the request from running after finish().
            return
        }
        wvMain.loadUrl(mUrl)
        // Only the stored link is updated; the page loaded above stays as it is.
        updateMemberCenterUrl()
    }

    private fun gotoGetRecord() {
        val intent = Intent(this, WebKitActivity::class.java)
        // Passes rUrl with a fixed title and sharing turned off.
        intent.putExtra("url", rUrl)
        intent.putExtra("titleStr", getString(R.string.getRecord))
        intent.putExtra("share", false)
        startActivity(intent)
    }

    private fun updateMemberCenterUrl() {
        WebRequest.post("{}",
                "li/getMemberCenterPage",
                onSuccess = { data ->
                    // With no entry returned, the stored link is kept.
                    if (data.size() > 0) {
                        // Only linkUrl from the first element is kept; any further entries are
                        // ignored.
                        AppApplication.instance.preference.memberCenterUrl = data[0].jsonObjectValue().stringValue("linkUrl")
                    }
                }
        )
    }
}
