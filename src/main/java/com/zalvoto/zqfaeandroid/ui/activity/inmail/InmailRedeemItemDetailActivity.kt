/*
 * Shows one message handed over as a JSON string extra named inmail: header from the top level,
 * product figures and a formatted tip from the nested extraData object. initData parses and stores
 * the object in inmail after initViews has wired the detail button. onSeeDetailClickHandler later
 * rereads its linkUrl, which splits on dollar signs into address, caption and share flag, and
 * opens WebKitActivity.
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

class InmailRedeemItemDetailActivity : BaseActivity() {

    /**
     * Holds the parsed message for the click handler; left null when initData could not build it.
     */
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_redeem_item_detail_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        // 中间
        findViewById<TextView>(R.id.tvTitle).run {
            text = getString(R.string.messageDetail)
        }

        // 左边
        findViewById<IconTextView>(R.id.itvLeft).run {
            setOnClickListener { finish() }
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvSeeDetail).run {
            setOnClickListener {
                // Repeated taps within the guard window are dropped so WebKitActivity starts only
                // once.
                if (CommonUtil.isFastDoubleClick())
                    return@setOnClickListener

                onSeeDetailClickHandler()
            }
        }
    }

    private fun initData() {
        val inmailJson = intent.getStringExtra("inmail")
        val inmail = inmailJson.toJsonObject()
        this.inmail = inmail
        // Without this return, finish() alone would not stop the lookups below from running on a
        // null object.
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvMsgTitle).text = inmail.stringValue("title")
        findViewById<TextView>(R.id.tvContent).text = inmail.stringValue("content")
        findViewById<TextView>(R.id.tvCreateDate).text = inmail.stringValue("createDate")

        // 加载二级数据
        val inmailExtra = inmail.jsonObjectValue("extraData")
        findViewById<TextView>(R.id.tvProductName).text = inmailExtra.stringValue("productShortName")
        findViewById<TextView>(R.id.tvProductCode).text = inmailExtra.stringValue("productCode")
        findViewById<TextView>(R.id.tvPayMethod).text = inmailExtra.stringValue("payMethod")

        // The period end date is reparsed into year-month-day form; an unparseable value shows as
        // blank.
        findViewById<TextView>(R.id.tvEndValue).text = inmailExtra.stringValue("periodEndValueDate").toDateObj()?.toDateStr("yyyy-MM-dd") ?: ""

        val attrName = inmailExtra.jsonObjectValue("attrName")
        findViewById<TextView>(R.id.tvPayMethodInfo).text = "${attrName.stringValue("payMethodShort")}："
        // Captions are supplied through attrName with a full-width colon added; this screen uses
        // the payEndPeriod caption for the end-date row.
        findViewById<TextView>(R.id.tvEndValueInfo).text = "${attrName.stringValue("payEndPeriod")}："

        // payMethod and totalExpire are passed as the first and second format arguments to the tip
        // template.
        findViewById<TextView>(R.id.tvRedeemTip).text = String.format(getString(R.string.inmailRedeemTip), inmailExtra.stringValue("payMethod"),
                inmailExtra.stringValue("totalExpire"))


        // 处理消息 连接和标题
        val linkUrl = inmail.stringValue("linkUrl").split("$")
        // An empty linkUrl splits into a single empty part, which hides the button; "a$b" yields
        // address a and caption b.
        val inmailLinkUrl = if (linkUrl.isNotEmpty()) linkUrl[0] else ""
        // A missing caption falls back to the generic see-detail string.
        val inmailLinkTitle = if (linkUrl.size > 1) linkUrl[1] else getString(R.string.seeDetail)

        // 查看详情
        findViewById<TextView>(R.id.tvSeeDetail).run {
            text = inmailLinkTitle
            visibility = if (inmailLinkUrl.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onSeeDetailClickHandler() {
        val inmail = this.inmail
        if (inmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        val linkUrl = inmail.stringValue("linkUrl").split("$")
        var inmailLinkUrl = if (linkUrl.isNotEmpty()) linkUrl[0] else ""
        // Only a third part exactly "1" enables sharing: "a$b$1" shares, while "a$b$0" and "a$b"
        // do not.
        val showShareBtn = if (linkUrl.size > 2) linkUrl[2] else "0"
        val inmailLinkTitle = inmail.stringValue("linkTitle")
        val isShareNew = showShareBtn == "1"

        // Stops a click when the address part is empty, with the same error toast as a failed
        // setup.
        if (inmailLinkUrl.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }
        val inmailNeedUserInfo = inmail.intValue("needUserInfo")
        // 需要时在链接后附加用户参数
        if (inmailNeedUserInfo == 1) {
            // Appends "?" when the address has no query yet and "&" otherwise, then the current
            // user's urlParameters, or nothing if no user is held.
            inmailLinkUrl += if (inmailLinkUrl.contains("?")) "&" else "?"
            val userInfo = AppApplication.instance.userInfo
            inmailLinkUrl += userInfo?.urlParameters ?: ""
        }

        // The web page receives linkTitle, not the button caption, as both title and description,
        // plus the share flag.
        Intent(this, WebKitActivity::class.java).apply {
            putExtra("url", inmailLinkUrl)
            putExtra("titleStr", inmailLinkTitle)
            putExtra("desc", inmailLinkTitle)
            putExtra("share", isShareNew)
        }.run { startActivity(this) }
    }
}
