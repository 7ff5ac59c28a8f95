/*
 * Shows a bank registration page in a Tencent X5 WebView, with the title bar and status bar in the
 * bank's colour. initData builds the page URL from the logged-in user and the card number passed
 * in the intent. Each finished page load updates currentUrl. The right title button appears only
 * while the URL contains agreementPageName, and tapping it moves the WebView back one step. A
 * progress bar stays visible until loading reaches 100. The screen closes early when no user is
 * logged in or the card number is empty.
 */
package com.zalvoto.zqfaeandroid.ui.activity.money

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.bind_ping_an_channel_activity.*

/** 平安银行绑定渠道 */
class BindPingAnChannelActivity : BaseActivity() {

    // Matched as a substring of the finished page's URL, so query strings or paths around it do
    // not matter.
    private val agreementPageName = "jiaoyisuo.html"

    // Last URL handled in onPageFinished; a repeated finish for the same URL is skipped.
    private var currentUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tints the status bar before the layout is set.
        window.statusBarColor = ContextCompat.getColor(this, R.color.bankPingAnColor)

        setContentView(R.layout.bind_ping_an_channel_activity)

        initTitle()
        initViews()
        initData()
    }

    /** 初始化标题 */
    private fun initTitle() {
        tbTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.bankPingAnColor))
        tvTitle.setTextColor(Color.WHITE)
        itvLeft.setTextColor(Color.WHITE)
        tvRight.setTextColor(Color.WHITE)

        tvRight.text = getString(R.string.goOnBind)
        // Hidden at start; onPageFinished shows it only on the agreement page.
        tvRight.visibility = View.GONE

        tvTitle.text = getString(R.string.signAccount)

        itvLeft.setOnClickListener {
            finish()
        }

        tvRight.setOnClickListener {
            wvMain.goBack()
        }
    }

    /** 初始化UI */
    private fun initViews() {
        val webSettings = wvMain.settings
        webSettings.javaScriptEnabled = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // When getNetworkState returns 0, pages are loaded from the cache first; any other value
        // uses the default cache mode.
        webSettings.cacheMode = if (WebRequest.getNetworkState(this) != 0) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK

        wvMain.x5WebViewExtension?.setScrollBarFadingEnabled(false)

        wvMain.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
                // Any SSL error cancels that load instead of continuing it.
                sslErrorHandler?.cancel()
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)

                val newUrl = url ?: ""
                // compareTo returns 0 only for equal strings, so the button is updated only when
                // the URL changes.
                if (newUrl.compareTo(currentUrl) == 0) return

                currentUrl = newUrl
                // 进入协议页面时显示"继续绑定"按钮
                if (currentUrl.contains(agreementPageName)) {
                    tvRight?.visibility = View.VISIBLE
                } else {
                    tvRight?.visibility = View.GONE
                }
            }
        }

        wvMain.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                // Hides the bar at 100; any lower value shows it and sets its progress.
                if (newProgress == 100) {
                    pbMain.visibility = View.GONE
                } else {
                    pbMain.visibility = View.VISIBLE
                    pbMain.progress = newProgress
                }
            }
        }

        wvMain.isLongClickable = true
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        wvMain.setOnLongClickListener { true }
    }

    /** 初始化数据 */
    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            // Closing here still returns control to BindCardActivity, which then runs its binding
            // query.
            finish()
            return
        }

        val bankNumber = intent.getStringExtra("bankCardNumber") ?: ""
        if (bankNumber.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // The query string joins the user's name, cert number, phone and fund account with the
        // card number from the intent.
        val url = "https://ebank.sdb.com.cn/corporbank/perRegedit_H5.do?MainAcctId=YOUR_MAIN_ACCT_ID&clubName=" +
                "${userInfo.name}&idnumber=${userInfo.certNo}&mobile=${userInfo.phone}&cardNo=${bankNumber}" +
                "&ThirdCustId=${userInfo.hsFundAccount}&clubType=P&idtype=1"

        wvMain.loadUrl(url)
    }
}
