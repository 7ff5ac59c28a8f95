/*
 * Shows one inmail passed as a JSON string in the 'inmail' extra. initData parses it and closes
 * the page with a toast when no object comes back. Otherwise it fills the title, content and
 * creation date, the product fields from 'extraData', and the link area through showInmailLink.
 * The see-detail button hands the stored inmail to openInmailLink.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.os.Bundle
import android.widget.TextView
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toast

/**
 * 购买成功消息详情：产品、购买金额与购买日期来自 "extraData"（li/sendBuyOnlineProductSuccessInmail 发送的
 * productCode、buyAmount、buyDate），其余与其他产品消息详情相同
 */
class InmailBuySuccessItemDetailActivity : BaseActivity() {
    /**
     * Set in initData and read by the see-detail handler; null when the page had no usable extra.
     */
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_buy_success_item_detail_activity)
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
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onSeeDetailClickHandler()
        }
    }

    private fun initData() {
        val inmail = intent.getStringExtra("inmail").toJsonObject()
        this.inmail = inmail
        if (inmail == null) {
            // The return keeps the rest of initData from running against a missing inmail, since
            // finish does not stop this method.
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        findViewById<TextView>(R.id.tvMsgTitle).text = inmail.stringValue("title")
        findViewById<TextView>(R.id.tvContent).text = inmail.stringValue("content")
        findViewById<TextView>(R.id.tvCreateDate).text = inmail.stringValue("createDate")

        val extraData = inmail.jsonObjectValue("extraData")
        findViewById<TextView>(R.id.tvProductName).text = extraData.stringValue("productShortName")
        findViewById<TextView>(R.id.tvProductCode).text = extraData.stringValue("productCode")
        // The amount is formatted by NumberUtil first, then placed into the moneyFormatStr
        // template.
        findViewById<TextView>(R.id.tvInvestmentAmount).text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(extraData.stringValue("buyAmount")))
        // An unparsable date shows nothing rather than the raw value.
        findViewById<TextView>(R.id.tvBuyDate).text = extraData.stringValue("buyDate").toDateObj()?.toDateStr("yyyy-MM-dd") ?: ""

        // The amount label comes from "attrName" when the mail carries one, like the other detail pages.
        val investmentAmountName = extraData.jsonObjectValue("attrName").stringValue("investmentAmount")
        // An empty name leaves the label the layout already shows.
        if (investmentAmountName.isNotEmpty()) {
            findViewById<TextView>(R.id.tvInvestmentAmountInfo).text = "$investmentAmountName："
        }
        findViewById<TextView>(R.id.tvBuySuccessTip).text = getString(R.string.inmailBuySuccessTip)

        showInmailLink(inmail)
    }

    /**
     * Uses the inmail saved by initData, so it depends on initData having run first.
     */
    private fun onSeeDetailClickHandler() = openInmailLink(inmail, null)
}
