/*
 * initData parses the "inmail" JSON text extra into the inmail field before any view is filled,
 * then hands the object to showInmailLink to set up the button. A later tap reads the same field
 * and goes through openInmailLink, which parses linkUrl again and starts WebKitActivity. The two
 * top-level extensions work on any BaseActivity; showInmailLink needs a tvSeeDetail view in that
 * activity's layout.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toast

/**
 * 图文消息详情：标题、日期、图片（"imageUrl"）和内容；"linkUrl" 为 "地址$按钮文字$是否分享"，
 * 与文字消息详情一样打开网页
 */
class InmailImageItemDetailActivity : BaseActivity() {
    /**
     * Set once in initData. It stays null when the extra is missing or does not parse, and in that
     * case the page is already finishing.
     */
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_image_item_detail_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.messageDetail)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvSeeDetail).setOnClickListener {
            // Taps that CommonUtil.isFastDoubleClick reports as too quick are dropped, so one
            // gesture opens one web page.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onSeeDetailClickHandler()
        }
    }

    private fun initData() {
        val inmail = intent.getStringExtra("inmail").toJsonObject()
        this.inmail = inmail
        // A null result ends the page with pageInitArgumentsError, and the return keeps every view
        // below untouched.
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvMsgTitle).text = inmail.stringValue("title")
        findViewById<TextView>(R.id.tvContent).text = inmail.stringValue("content")
        findViewById<TextView>(R.id.tvCreateDate).text = inmail.stringValue("createDate")

        // Without a picture the image view is hidden, leaving a plain text page.
        val imageUrl = inmail.stringValue("imageUrl")
        val sdvImage = findViewById<SimpleDraweeView>(R.id.sdvImage)
        if (imageUrl.isEmpty()) {
            sdvImage.visibility = View.GONE
        } else {
            sdvImage.visibility = View.VISIBLE
            sdvImage.setImageURI(Uri.parse(imageUrl), null)
        }

        showInmailLink(inmail)
    }

    /**
     * The mail's imageUrl becomes the web page's thumbImageUrl. It is null only when inmail itself
     * is null, and openInmailLink then stops with a toast.
     */
    private fun onSeeDetailClickHandler() = openInmailLink(inmail, inmail?.stringValue("imageUrl"))
}

/** The "see detail" button of a mail detail page: its text from the mail's linkUrl ("url$text$share"), hidden without a url. */
internal fun BaseActivity.showInmailLink(inmail: JsonObject) {
    // Kotlin's split with a string delimiter splits on a literal dollar sign. Example: "page$Go$1"
    // gives url "page" and button text "Go"; "page" alone keeps seeDetail as the text; an empty
    // linkUrl splits to one empty part, so the button is hidden.
    val arr = inmail.stringValue("linkUrl").split("$")
    val linkUrl = if (arr.isNotEmpty()) arr[0] else ""
    findViewById<TextView>(R.id.tvSeeDetail).text = if (arr.size > 1) arr[1] else getString(R.string.seeDetail)
    findViewById<TextView>(R.id.tvSeeDetail).visibility = if (linkUrl.isEmpty()) View.GONE else View.VISIBLE
}

/** Opens the mail's link in the web page (with the user's parameters when the mail needs them). */
internal fun BaseActivity.openInmailLink(inmail: JsonObject?, thumbImageUrl: String?) {
    if (inmail == null) {
        R.string.pageInitArgumentsError.toast(this)
        return
    }

    val arr = inmail.stringValue("linkUrl").split("$")
    var linkUrl = if (arr.isNotEmpty()) arr[0] else ""
    // Only a third part of exactly "1" turns sharing on, so "page$Go" and "page$Go$yes" both open
    // without share.
    val isShare = (if (arr.size > 2) arr[2] else "0") == "1"
    if (linkUrl.isEmpty()) {
        R.string.pageInitArgumentsError.toast(this)
        return
    }
    // With needUserInfo 1 the user's urlParameters follow the right separator: "page" becomes
    // "page?" plus them, and "page?a=1" becomes "page?a=1&" plus them. With no logged-in user,
    // only the separator is added.
    if (inmail.intValue("needUserInfo") == 1) {
        linkUrl += if (linkUrl.contains("?")) "&" else "?"
        linkUrl += AppApplication.instance.userInfo?.urlParameters ?: ""
    }

    val title = inmail.stringValue("linkTitle")
    startActivity(Intent(this, WebKitActivity::class.java).apply {
        putExtra("url", linkUrl)
        putExtra("titleStr", title)
        putExtra("desc", title)
        if (thumbImageUrl != null) putExtra("thumbImageUrl", thumbImageUrl)
        putExtra("share", isShare)
    })
}
