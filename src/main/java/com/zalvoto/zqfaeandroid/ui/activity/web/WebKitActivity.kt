/*
 * Shows a web page in a Tencent X5 WebView under a title bar and progress bar, and can share that
 * page to WeChat through the Umeng share SDK. onCreate reads the intent extras into the string and
 * flag fields, builds the title bar from them and then configures and loads the web view. When
 * sharing is enabled, the right title icon opens ShareDialog. Each of its three callbacks calls
 * share() with the stored url, desc, subDesc and thumbImageUrl, differing only in destination.
 */
package com.zalvoto.zqfaeandroid.ui.activity.web

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.dialog.ShareDialog
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.web_kit_activity.*

// webView
class WebKitActivity : BaseActivity() {
    // Read from the "share" extra; when true, the right title icon becomes a share button that
    // opens showShareDialog, otherwise it is hidden.
    private var share: Boolean = false
    // Created on first use by share(); every callback is empty, so share results produce no
    // visible reaction.
    private val shareListener: UMShareListener by lazy {
        object : UMShareListener {
            override fun onResult(p0: SHARE_MEDIA?) {
                // 分享成功
            }

            override fun onCancel(p0: SHARE_MEDIA?) {
                // 分享取消
            }

            override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
                // 分享失败
            }

            override fun onStart(p0: SHARE_MEDIA?) {
                // 分享开始
            }
        }
    }

    // These fields default to "" so that later isEmpty checks can hide empty titles and fall back
    // to the bundled logo thumbnail.
    private var titleStr: String = ""
    private var subTitle: String = ""
    // 页面路由
    private var url: String = ""
    // 页面分享描述
    private var desc: String = ""

    private var subDesc: String = ""
    private var thumbImageUrl: String = ""

    // Set to false by either onReceivedError overload, then read and reset to true in
    // onPageFinished, so each new load starts out assumed successful.
    private var pageLoadSuccess: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.web_kit_activity)

        // initArguments must run first because initTitle and initViews read the fields it fills.
        initArguments()
        initTitle()
        initViews()
    }

    private fun initArguments() {
        if (intent == null) {
            R.string.pageArgumentsError.toast(this)
            finish()
            return
        }
        // A missing extra becomes "", and a missing "share" becomes false.
        titleStr = intent.getStringExtra("titleStr") ?: ""
        subTitle = intent.getStringExtra("subTitle") ?: ""
        url = intent.getStringExtra("url") ?: ""
        desc = intent.getStringExtra("desc") ?: ""
        subDesc = intent.getStringExtra("subDesc") ?: ""
        thumbImageUrl = intent.getStringExtra("thumbImageUrl") ?: ""
        share = intent.getBooleanExtra("share", false)

        // Only url is required; an empty url shows the argument error toast and closes the page.
        if (url.isEmpty()) {
            R.string.pageArgumentsError.toast(this)
            finish()
        }
    }

    private fun initTitle() {
        itvLeft.setOnClickListener { finish() }
        if (share) {
            itvRight.text = getString(R.string.iconShare)
            itvRight.visibility = View.VISIBLE
            itvRight.setOnClickListener {
                showShareDialog()
            }
        } else itvRight.visibility = View.INVISIBLE
        tvTitle.text = titleStr
        // Title and subtitle are each removed with GONE when their text is empty.
        tvTitle.visibility = if (titleStr.isEmpty()) View.GONE else View.VISIBLE
        tvSubTitle.text = subTitle
        tvSubTitle.visibility = if (subTitle.isEmpty()) View.GONE else View.VISIBLE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initViews() {
        wvMain.settings.javaScriptEnabled = true
        // A network state of 0 is treated as offline and loads from cache first, falling back to
        // the network; any other value uses normal cache rules.
        wvMain.settings.cacheMode = if (WebRequest.getNetworkState(this) != 0) {
            WebSettings.LOAD_DEFAULT
        } else {
            WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        // The extension may be null, hence the safe call; when present, scrollbars stay visible
        // instead of fading.
        wvMain.x5WebViewExtension?.setScrollBarFadingEnabled(false)
        wvMain.webViewClient = object : WebViewClient() {
            // Cancelling the handler stops loading the page on any certificate error.
            override fun onReceivedSslError(p0: WebView?, p1: SslErrorHandler?, p2: SslError?) {
                // 证书无效时不继续加载
                p1?.cancel()
            }
            override fun onPageFinished(p0: WebView?, p1: String?) {
                super.onPageFinished(p0, p1)
                if (pageLoadSuccess) {
                    // 页面加载成功
                }
                pageLoadSuccess = true
            }
            // The two overloads cover the older code-based and the newer request-based error
            // callbacks; both mark the current load as failed.
            override fun onReceivedError(p0: WebView?, p1: Int, p2: String?, p3: String?) {
                super.onReceivedError(p0, p1, p2, p3)
                pageLoadSuccess = false
            }
            override fun onReceivedError(
                p0: WebView?,
                p1: WebResourceRequest?,
                p2: WebResourceError?
            ) {
                super.onReceivedError(p0, p1, p2)
                pageLoadSuccess = false
            }
        }
        wvMain.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(p0: WebView?, p1: Int) {
                // At 100 the bar is hidden; for example, 40 shows the bar at 40.
                if (p1 == 100) {
                    pbMain.visibility = View.GONE
                } else {
                    pbMain.visibility = View.VISIBLE
                    pbMain.progress = p1
                }
            }
        }
        wvMain.isLongClickable = true
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        wvMain.setOnLongClickListener { true }
        wvMain.loadUrl(url)
    }

    // WeChat installation is checked before the network. If either check fails, a Snacky error
    // anchored to wvMain is shown and no dialog opens.
    private fun showShareDialog() {
        when {
            !PackageUtil.isWeiXinInstalled(this) -> {
                Snacky.builder()
                    .setView(wvMain)
                    .setText(R.string.pleaseInstallWeChatFirst)
                    .error()
                    .show()
                return
            }
            WebRequest.getNetworkState(this) == 0 -> {
                Snacky.builder()
                    .setView(wvMain)
                    .setText(R.string.pleaseCheckNetwork)
                    .error()
                    .show()
                return
            }
        }
        // A new dialog is built on each tap, and its listener passes the current field values at
        // the moment a destination is chosen.
        val shareDialog = ShareDialog()
        shareDialog.setShareListener(object : ShareDialog.ShareListener {
            override fun share2WeChatFriends() {
                share(
                    ShareDestination.WECHAT_FRIENDS,
                    url,
                    desc,
                    subDesc,
                    thumbImageUrl
                )
            }
            override fun share2WeChatCircle() {
                share(
                    ShareDestination.WECHAT_CIRCLE,
                    url,
                    desc,
                    subDesc,
                    thumbImageUrl
                )
            }
            override fun share2WeChatCollect() {
                share(
                    ShareDestination.WECHAT_COLLECT,
                    url,
                    desc,
                    subDesc,
                    thumbImageUrl
                )
            }
        })
        shareDialog.show(supportFragmentManager)
    }

    // Builds a UMWeb link card and sends it to the WeChat target mapped from shareDestination,
    // reporting through shareListener.
    private fun share(
        shareDestination: ShareDestination,
        url: String,
        desc: String = "", // 描述
        subDesc: String = "", // 真正的描述
        thumbImageUrl: String = "" // 预览图
    ) {
        val wechatShare = UMWeb(url)
        // An empty thumbnail URL falls back to the bundled square logo; otherwise the image is
        // loaded from the given URL.
        wechatShare.setThumb(if (thumbImageUrl.isEmpty()) UMImage(this@WebKitActivity, R.mipmap.logo_square) else UMImage(this@WebKitActivity, thumbImageUrl))
        // desc becomes the card's title and subDesc its description text.
        wechatShare.title = desc // desc 描述标题
        wechatShare.description = subDesc // subDesc 真正的描述标题
        ShareAction(this@WebKitActivity)
            .setPlatform(
                when (shareDestination) {
                    ShareDestination.WECHAT_FRIENDS -> SHARE_MEDIA.WEIXIN
                    ShareDestination.WECHAT_CIRCLE -> SHARE_MEDIA.WEIXIN_CIRCLE
                    ShareDestination.WECHAT_COLLECT -> SHARE_MEDIA.WEIXIN_FAVORITE
                }
            )
            .withMedia(wechatShare)
            .setCallback(shareListener)
            .share()
    }

    /**
     * 分享渠道
     */
    private enum class ShareDestination {
        /**
         * Each value maps to exactly one SHARE_MEDIA in share(). That when is used as an
         * expression with no else, so adding a value requires a new branch there.
         */
        WECHAT_FRIENDS,
        WECHAT_CIRCLE,
        WECHAT_COLLECT
    }
}
