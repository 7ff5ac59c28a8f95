/*
 * Shows the detail page of a plain-text in-app message passed as a JSON string in the "inmail"
 * intent extra. onCreate sets the layout, wires the back and see-detail buttons, then fills the
 * title, content and date. The parsed message stays in inmail so the click handler can split its
 * linkUrl again and open WebKitActivity with the URL, title and share flag.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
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

class InmailTextItemDetailActivity : BaseActivity() {
    /**
     * Parsed message; when parsing yields null, initData shows a toast and finishes before any
     * view is filled.
     */
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_text_item_detail_activity)
        initTitle()
        initViews()
        // Comes after initViews, so hiding the see-detail button below acts on a button whose
        // listener is already set.
        initData()
    }

    /**标题栏*/
    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.messageDetail)

        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvSeeDetail).setOnClickListener {
            // A tap is dropped whenever CommonUtil.isFastDoubleClick returns true.
            if (CommonUtil.isFastDoubleClick()){return@setOnClickListener}
            onSeeDetailClickHandler()
        }
    }

    private fun initData() {
        inmail = intent.getStringExtra("inmail").toJsonObject()
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvMsgTitle).text = inmail!!.stringValue("title")
        findViewById<TextView>(R.id.tvContent).text = inmail!!.stringValue("content")
        findViewById<TextView>(R.id.tvCreateDate).text = inmail!!.stringValue("createDate")

        // The $ is matched literally, giving URL, button text and share flag. For example,
        // "path$Open" yields the link "path" and the button "Open"; text with no $ keeps the
        // default R.string.seeDetail label.
        val arr = inmail!!.stringValue("linkUrl").split("$")
        val linkUrl = if (arr.isNotEmpty()) arr[0] else ""
        val desc = if (arr.size > 1) arr[1] else getString(R.string.seeDetail)

        findViewById<TextView>(R.id.tvSeeDetail).text = desc
        // An empty URL part hides the button.
        findViewById<TextView>(R.id.tvSeeDetail).visibility = if (linkUrl.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun onSeeDetailClickHandler() {
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        val arr = inmail!!.stringValue("linkUrl").split("$")
        var linkUrl = if (arr.isNotEmpty()) arr[0] else ""
        // Sharing is on only for an exact "1"; a missing third part means "0".
        val share = if (arr.size > 2) arr[2] else "0"
        val isAddShare = share == "1"

        if (linkUrl.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        //传值
        if (inmail!!.intValue("needUserInfo") == 1) {
            // Appends "&" when the URL already has a query, otherwise "?", then the user's URL
            // parameters; a null userInfo leaves just the separator.
            linkUrl += if (linkUrl.contains("?")) "&" else "?"
            linkUrl += AppApplication.instance.userInfo?.urlParameters ?: ""
        }

        // The same linkTitle fills both the page title and the share description.
        val title = inmail!!.stringValue("linkTitle")
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", linkUrl)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", isAddShare)
        startActivity(intent)
    }
}
