/*
 * Shows an in-app message about a sold transfer item and opens its linked page. onCreate sets up
 * the title, the click handler and then the data; initData parses the "inmail" extra into the
 * inmail field, fills the views from it and its extraData, and shows the link only when it has a
 * URL. A click reads the same field again and starts WebKitActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import kotlinx.android.synthetic.main.inmail_transfer_sold_item_detail_activity.*

class InmailTransferSoldItemDetailActivity : BaseActivity() {

    // Filled by initData and read again by the click handler to build the link.
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_transfer_sold_item_detail_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.messageDetail)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        tvSeeDetail.setOnClickListener {
            // Drops clicks that CommonUtil.isFastDoubleClick flags, so a double tap does not open
            // the page twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onSeeDetailClickHandler()
        }
    }

    private fun initData() {
        inmail = intent.getStringExtra("inmail").toJsonObject()
        inmail.let {
            // With no parsed message the screen shows an error and closes, and the return skips
            // the view filling below.
            if (null == it) {
                R.string.pageInitArgumentsError.toast(this)
                finish()
                return
            }

            tvMsgTitle.text = it.stringValue("title")
            tvContent.text = it.stringValue("content")
            tvCreateDate.text = it.stringValue("createDate")

            val extraData = it.jsonObjectValue("extraData")

            tvProductName.text = extraData.stringValue("productShortName")
            tvProductCode.text = extraData.stringValue("productCode")
            tvTransferPrice.text = String.format(
                getString(R.string.moneyFormatStr),
                NumberUtil.format(extraData.stringValue("transferPrice"))
            )
            tvTradeDate.text = extraData.stringValue("transferSuccessDate")
            tvTransferPriceInfo.text =
                extraData.jsonObjectValue("attrName").stringValue("transferPrice") + "："
            tvTransferSoldTip.text = getString(R.string.inmailTransferSoldTip)

            // linkUrl 格式：地址$标题$是否分享
            val linkUrlRelFlag = it.stringValue("linkUrl").split("$")
            // Kotlin's String split is literal, so "$" is not a regex; "u$More" gives URL "u" and
            // button text "More", while an empty linkUrl gives an empty URL.
            val linkUrl = if (linkUrlRelFlag.isNotEmpty()) linkUrlRelFlag[0] else ""
            val linkTitle =
                if (linkUrlRelFlag.size > 1) linkUrlRelFlag[1] else getString(R.string.seeDetail)
            tvSeeDetail.text = linkTitle
            // Because an empty URL hides the link, the click handler is normally reached only with
            // a URL.
            tvSeeDetail.visibility = if (linkUrl.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onSeeDetailClickHandler() {
        inmail.let {
            if (null == it) {
                R.string.pageInitArgumentsError.toast(this)
                return
            }

            val linkUrlRelFlag = it.stringValue("linkUrl").split("$")
            var linkUrl = if (linkUrlRelFlag.isNotEmpty()) linkUrlRelFlag[0] else ""
            // True only when a third segment equals "1"; "u$More" gives false.
            val rel = (if (linkUrlRelFlag.size > 2) linkUrlRelFlag[2] else "0") == "1"
            if (TextUtils.isEmpty(linkUrl)) {
                R.string.pageInitArgumentsError.toast(this)
                return
            }
            if (it.intValue("needUserInfo") == 1) {
                // "u?a=1" gets "&" and "u" gets "?" before the user's parameters, or only the
                // separator when there is no user info.
                linkUrl += if (linkUrl.contains("?")) "&" else "?"
                linkUrl += AppApplication.instance.userInfo?.urlParameters ?: ""
            }
            // The web title comes from the message's linkTitle field, not from the second linkUrl
            // segment.
            val linkTitle = it.stringValue("linkTitle")

            Intent(this, WebKitActivity::class.java).apply {
                putExtra("url", linkUrl)
                putExtra("titleStr", linkTitle)
                putExtra("desc", linkTitle)
                putExtra("share", rel)
                startActivity(this)
            }
        }
    }
}
