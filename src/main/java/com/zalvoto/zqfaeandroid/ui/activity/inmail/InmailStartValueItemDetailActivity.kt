/*
 * Shows the detail page of one in-app message that carries product start-value data, read as a
 * JSON string from the "inmail" intent extra. onCreate sets the layout, wires the back and
 * see-detail buttons, then fills the views from the message and its extraData object. The parsed
 * message stays in inmail so the click handler can split its linkUrl again and open WebKitActivity
 * with the URL, title and share flag.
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
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toast

class InmailStartValueItemDetailActivity : BaseActivity() {
    /**
     * Parsed message; if parsing yields null, initData shows a toast and closes the page before
     * any view is filled.
     */
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_start_value_item_detail_activity)
        initTitle()
        initViews()
        // Runs after the click listener is attached, so a message without a link hides a button
        // that already has a listener.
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
            // Ignores the tap when CommonUtil.isFastDoubleClick reports true, before the handler
            // does any work.
            if (CommonUtil.isFastDoubleClick()){return@setOnClickListener}
            onSeeDetailClickHandler()
        }
    }

    private fun initData() {
        inmail = intent.getStringExtra("inmail").toJsonObject()
        // Stopping here is what makes the later !! uses safe within this method.
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvMsgTitle).text = inmail!!.stringValue("title")
        findViewById<TextView>(R.id.tvContent).text = inmail!!.stringValue("content")
        findViewById<TextView>(R.id.tvCreateDate).text = inmail!!.stringValue("createDate")

        val extraData = inmail!!.jsonObjectValue("extraData")
        findViewById<TextView>(R.id.tvProductName).text = extraData.stringValue("productShortName")
        findViewById<TextView>(R.id.tvProductCode).text = extraData.stringValue("productCode")
        findViewById<TextView>(R.id.tvPayMethod).text = extraData.stringValue("payMethod")
        // Reformats startValueDate to yyyy-MM-dd; when toDateObj gives null the field shows an
        // empty string.
        findViewById<TextView>(R.id.tvStartValue).text = extraData.stringValue("startValueDate").toDateObj()
                ?.toDateStr("yyyy-MM-dd") ?: ""

        val attrName = extraData.jsonObjectValue("attrName")
        // Labels come from extraData.attrName and get a full-width colon, so a payMethodShort of X
        // shows as "X：".
        findViewById<TextView>(R.id.tvPayMethodInfo).text = attrName.stringValue("payMethodShort") + "："
        findViewById<TextView>(R.id.tvStartValueInfo).text = attrName.stringValue("startValue") + "："
        findViewById<TextView>(R.id.tvStartValueTip).text = String.format(getString(R.string.inmailValueTip), attrName.stringValue("startValue"))

        // linkUrl packs up to three $-separated parts: URL, button text and share flag. Kotlin's
        // split with a string treats $ literally and always returns at least one element. For
        // example, "path?id=7$More$1" gives the link "path?id=7" and the button text "More"; with
        // no $, the button falls back to R.string.seeDetail.
        val arr = inmail!!.stringValue("linkUrl").split("$")
        val linkUrl = if (arr.isNotEmpty()) arr[0] else ""
        val desc = if (arr.size > 1) arr[1] else getString(R.string.seeDetail)

        findViewById<TextView>(R.id.tvSeeDetail).text = desc
        // An empty URL part hides the button, so the handler's empty-link toast is only a
        // fallback.
        findViewById<TextView>(R.id.tvSeeDetail).visibility = if (linkUrl.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Re-parses linkUrl instead of keeping the values from initData, then builds and starts the
     * web page intent.
     */
    private fun onSeeDetailClickHandler() {
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        val arr = inmail!!.stringValue("linkUrl").split("$")
        var linkUrl = if (arr.isNotEmpty()) arr[0] else ""
        // Only an exact "1" enables sharing; a missing third part counts as "0".
        val share = if (arr.size > 2) arr[2] else "0"
        val isAddShare = share == "1"

        if (linkUrl.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        //传值
        if (inmail!!.intValue("needUserInfo") == 1) {
            // Picks the separator by whether a query already exists, so "path?id=7" becomes
            // "path?id=7&" followed by the user's parameters. With no userInfo, only the separator
            // is appended.
            linkUrl += if (linkUrl.contains("?")) "&" else "?"
            linkUrl += AppApplication.instance.userInfo?.urlParameters ?: ""
        }

        // linkTitle is sent both as the page title and as the share description.
        val title = inmail!!.stringValue("linkTitle")
        val intent = Intent(this, WebKitActivity::class.java)
        intent.putExtra("url", linkUrl)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", isAddShare)
        startActivity(intent)
    }
}
