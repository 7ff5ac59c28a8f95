/*
 * Shows a debt-transfer purchase message that arrives as a JSON string extra named "inmail".
 * initData parses that extra into the inmail field and fills the product, amount, rate, day and
 * income views. The rate-row click and the detail-link click both read the same field later and
 * show an error toast when it is null. The "linkUrl" value holds a url, a button label and a share
 * flag joined by "$", and onSeeDetailClickHandler turns these into extras for WebKitActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.intValue

/**
 * 短消息 - 债转信息查看页
 *
 */
class InmailTransferBuyItemDetailActivity : BaseActivity() {

    /** 消息 */
    private var inmail :JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_transfer_buy_item_detail_activity)
        initTitle()
        // Listeners read inmail only when clicked, so they can be registered before initData
        // stores it.
        initViews()
        initData()
    }

    private fun initTitle(){
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.messageDetail)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    private fun initViews(){
        findViewById<LinearLayout>(R.id.llExpectRate).setOnClickListener {
            // Returns early when CommonUtil.isFastDoubleClick() reports true, so a quick repeat
            // tap does not open a second dialog.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // A local copy of the mutable field lets the null check smart-cast it for the rest of
            // the lambda.
            val inmail = inmail
            if(inmail == null){
                R.string.pageInitArgumentsError.toast(this)
                finish()
                return@setOnClickListener
            }
            val extraData = inmail.jsonObjectValue("extraData")
            val attrName = extraData.jsonObjectValue("attrName")
            val title = String.format(getString(R.string.inmailTransferBuyInfoExplain),attrName.stringValue("expectRateShort"))
            // The subtitle fills four placeholders in this order: rate label, amount label, period
            // label, income label, all taken from attrName.
            val subTitle = String.format(getString(R.string.inmailTransferBuyInfoSubExplain),attrName.stringValue("expectRateShort"),
                    attrName.stringValue("investmentAmount"),attrName.stringValue("leftPeriod"),attrName.stringValue("expectIncome"))
            val dialog = AppApplication.instance.generateCiDialog(title,subTitle,getString(R.string.iKnow))
            dialog.show(supportFragmentManager)
        }
        findViewById<TextView>(R.id.tvSeeDetail).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onSeeDetailClickHandler()
        }
    }

    private fun initData(){
        // If the extra cannot be parsed, the toast is shown and the page finishes before any view
        // is filled.
        inmail = intent.getStringExtra("inmail").toJsonObject()
        val inmail = inmail
        if(inmail == null){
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
        // Amounts pass through NumberUtil.format and are then placed into the moneyFormatStr
        // template. The rate uses formatRate with rateFormatStr in the same way.
        findViewById<TextView>(R.id.tvInvestmentAmount).text = String.format(getString(R.string.moneyFormatStr),NumberUtil.format(extraData.stringValue("transferPrice")))
        findViewById<TextView>(R.id.tvHoldAmount).text = String.format(getString(R.string.moneyFormatStr),NumberUtil.format(extraData.stringValue("transferAmount")))
        findViewById<TextView>(R.id.tvExpectRate).text = String.format(getString(R.string.rateFormatStr),NumberUtil.formatRate(extraData.stringValue("lastRate")))

        // lastDeadline is read as an int for dayFormatStr, unlike the string fields above.
        findViewById<TextView>(R.id.tvLeftDays).text = String.format(getString(R.string.dayFormatStr),extraData.intValue("lastDeadline"))
        findViewById<TextView>(R.id.tvExpectIncome).text = String.format(getString(R.string.moneyFormatStr),NumberUtil.format(extraData.stringValue("expectIncome")))
        findViewById<TextView>(R.id.tvTradeDate).text = extraData.stringValue("transferSuccessDate")

        val attrName = extraData.jsonObjectValue("attrName")
        // Row captions come from the message's attrName object, with a full-width colon appended.
        findViewById<TextView>(R.id.tvInvestmentAmountInfo).text = attrName.stringValue("investmentAmount") + "："
        findViewById<TextView>(R.id.tvHoldAmountInfo).text = attrName.stringValue("holdAmount") + "："
        findViewById<TextView>(R.id.tvExpectRateInfo).text = attrName.stringValue("expectRateShort") + "："
        findViewById<TextView>(R.id.tvLeftDaysInfo).text = attrName.stringValue("leftPeriod") + "："
        findViewById<TextView>(R.id.tvExpectIncomeInfo).text = attrName.stringValue("expectIncome") + "："

        findViewById<TextView>(R.id.tvTransferBuyTip).text = getString(R.string.inmailTransferBuyTip)

        // Kotlin's split with a String argument splits on the literal "$", not a regex. For
        // example, "page$More$1" gives url "page" and label "More". An empty value gives [""], so
        // linkUrl is empty.
        val linkUrlArr = inmail.stringValue("linkUrl").split("$")
        val linkUrl = if (linkUrlArr.isNotEmpty()) linkUrlArr[0] else ""
        val linkTitle = if (linkUrlArr.size > 1) linkUrlArr[1] else getString(R.string.seeDetail)

        findViewById<TextView>(R.id.tvSeeDetail).text = linkTitle
        // The button is hidden whenever the url part is empty, for example when "linkUrl" has no
        // text before the first "$".
        findViewById<TextView>(R.id.tvSeeDetail).visibility = if (linkUrl.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 查看详情按钮点击事件处理
     *
     */
    private fun onSeeDetailClickHandler(){
        val inmail = inmail
        if(inmail == null){
            R.string.pageInitArgumentsError.toast(this)
            return
        }
        // The value is split again here because only the string is kept, not the parsed parts.
        var linkUrlArr = inmail.stringValue("linkUrl").split("$")
        var linkUrl = if (linkUrlArr.isNotEmpty()) linkUrlArr[0] else ""
        // Only a third part equal to "1" enables sharing. A missing third part or any other value
        // gives false.
        val isShare = (if (linkUrlArr.size > 2) linkUrlArr[2] else "0") == "1"
        // The page title comes from the separate "linkTitle" field, not from the label part of
        // linkUrl.
        var linkTitle = inmail.stringValue("linkTitle");
        if (linkUrl.isEmpty()){
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        if (inmail.intValue("needUserInfo") == 1){
            // Uses "&" when the url already has a query, so "page?a=1" becomes "page?a=1&"
            // followed by the user parameters.
            val param = if (linkUrl.contains("?")) "&" else "?"
            val paramsStr = AppApplication.instance.userInfo?.urlParameters ?: ""
            linkUrl = "$linkUrl$param$paramsStr"
        }

        val intent = Intent(this,WebKitActivity::class.java)
        intent.putExtra("url",linkUrl)
        intent.putExtra("titleStr",linkTitle)
        // The same title is passed as both the title and the description extras.
        intent.putExtra("desc",linkTitle)
        intent.putExtra("share",isShare)
        startActivity(intent)
    }
}
