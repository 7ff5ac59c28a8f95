/*
 * Shows one in-app message passed in as a JSON string extra. When the message's Base64 link
 * decodes to non-empty text, a bottom panel with an action button slides up. Tapping the button
 * decodes the link again and sends "local:" links to registration, product detail, risk evaluation
 * or qualification flows, parsing query arguments by hand. Any other link opens a dialog showing
 * the raw link text. The inmail field is set once in initData and read later by the click handler.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.fromBase64
import com.zalvoto.zqfaeandroid.util.extension.isBase64
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.inmail_button_item_detail_activity.*

class InmailButtonItemDetailActivity : BaseActivity() {
    // Parsed message. It is null until initData runs, and stays null if parsing gives no object.
    private var inmail: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_button_item_detail_activity)

        // Listeners are set before data is bound. initData may finish the activity, so it runs
        // last.
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.messageDetail)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        btnOperate.setOnClickListener {
            // Rapid repeated taps are dropped so one tap cannot open a flow twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onOperateClickHandler()
        }
    }

    private fun initData() {
        // If parsing yields null, a toast is shown and the activity closes.
        inmail = intent.getStringExtra("inmail").toJsonObject()
        val safeInmail = inmail
        if (safeInmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        tvMsgTitle.text = safeInmail.stringValue("title")
        tvContent.text = safeInmail.stringValue("content")
        tvCreateDate.text = safeInmail.stringValue("createDate")
        btnOperate.text = safeInmail.stringValue("linkTitle")
        val extraData = safeInmail.jsonObjectValue("extraData")
        tvContentTip.text = extraData.stringValue("tip")

        val linkUrlString = safeInmail.stringValue("linkUrl")
        // This is the same Base64-and-non-empty test the click handler applies, so the panel
        // appears only when tapping can do something. It is shown after a 0.8 delay through
        // CommonUtil.delay.
        if (linkUrlString.isBase64() && linkUrlString!!.fromBase64().isNotEmpty()) {
            CommonUtil.delay(0.8f) {
                showBottomContainer()
            }
        }
    }

    private fun showBottomContainer() {
        // The work is posted so the start value is read from cvBottom's measured height, not from
        // before layout.
        cvBottom.post(object : Runnable {
            override fun run() {
                // The height animates from its current value to 104dp in pixels. The overshoot
                // tension of 1.6 carries it past 104dp briefly before it settles.
                val valueAnimator: ValueAnimator = ValueAnimator.ofFloat(cvBottom.height.toFloat(), ScreenUtil.dp2px(this@InmailButtonItemDetailActivity, 104f))
                valueAnimator.duration = 680
                valueAnimator.interpolator = OvershootInterpolator(1.6f)
                valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                    val animatedValue : Float  = valueAnimator.animatedValue as Float
                    // This cast requires cvBottom's parent to be a LinearLayout.
                    val layoutParams : LinearLayout.LayoutParams = cvBottom.layoutParams as LinearLayout.LayoutParams
                    layoutParams.height = animatedValue.toInt()
                    cvBottom.layoutParams = layoutParams
                    cvBottom.requestLayout()
                })
                valueAnimator.start()
            }
        })
    }

    private fun startLocalPage(url: String) {
        // For "local:product?code=A1&name=X&short=Y", pathPart is "local:product".
        val pathPart = url.split("?")[0]
        if (!pathPart.startsWith("local:")) {
            canNotAnalysisCodeContent(url)
            return
        }

        val actions = pathPart.split(":")
        // Following that example, actions is ["local", "product"], so action is "product". A bare
        // "local:" gives an empty action and ends up in the fallback dialog.
        val action = if (actions.size > 1) actions[1] else ""

        if ("regist" == action) {
            startRegistPage(
                    getUrlArguments(url, "referrer"),
                    getUrlArguments(url, "name")
            )
            return
        } else if ("product" == action) {
            val code = getUrlArguments(url, "code")
            val name = getUrlArguments(url, "name")
            val shortName = getUrlArguments(url, "short")
            // All three arguments must be non-empty, otherwise the dialog shows the argument error
            // text instead of the default message.
            if (code.isEmpty() || name.isEmpty() || shortName.isEmpty()) {
                canNotAnalysisCodeContent(url, getString(R.string.pageInitArgumentsError))
                return
            }
            startProductDetailPage(code, name, shortName)
            return
        } else if ("risk" == action) {
            startRiskPage()
            return
        } else if ("qualify" == action) {
            startQualifyPage()
            return
        }

        canNotAnalysisCodeContent(url)
    }

    // Only the text after the first "?" is searched, and the first "name=" pair wins. For
    // "local:regist?referrer=abc&name=Bo" with name "name", this returns "Bo". The value is cut at
    // any further "=" and is not URL-decoded. If the argument is absent, the result is "".
    private fun getUrlArguments(urlWithArgs: String, name: String): String {
        val splits = urlWithArgs.split("?")
        if (splits.size <= 1) return ""

        val argsValues = splits[1]
        val argSplits = argsValues.split("&")
        val results = argSplits.filter {
            it.startsWith("$name=")
        }

        if (results.isEmpty()) return ""

        val value = results[0].split("=")
        return if (value.size > 1) value[1] else ""
    }

    private fun canNotAnalysisCodeContent(code: String, info: String = getString(R.string.canNotAccessPagesBelow)) {
        (AppApplication.instance.generateCiDialog(info, code, getString(R.string.iKnow))).show(supportFragmentManager)
    }

    private fun startRegistPage(referrer: String = "", name: String = "") {
        AppApplication.instance.openLoginFlowWithArgs(this@InmailButtonItemDetailActivity, referrer = referrer, name = name)
    }

    private fun startProductDetailPage(productCode: String, productName: String, productShortName: String) {
        AppApplication.instance.openProductDetailPage(this@InmailButtonItemDetailActivity, productName, productShortName, productCode)
    }

    private fun startRiskPage() {
        // Result meanings: null sends the user to registration, false stops here, and true opens
        // the risk flow.
        val checkStatus = AppApplication.instance.checkUserUndoneSteps(this@InmailButtonItemDetailActivity, intArrayOf(1, 0, 0, 0, 0), true)

        if (checkStatus == null) {
            startRegistPage()
            return
        } else if (!checkStatus) return

        AppApplication.instance.openRiskEvaluateFlow(this@InmailButtonItemDetailActivity)
    }

    private fun startQualifyPage() {
        // This uses the same step check and three-way handling as startRiskPage.
        val checkStatus = AppApplication.instance.checkUserUndoneSteps(this@InmailButtonItemDetailActivity, intArrayOf(1, 0, 0, 0, 0), true)

        if (checkStatus == null) {
            startRegistPage()
            return
        } else if (!checkStatus) return

        AppApplication.instance.openQualifyUserFlow(this@InmailButtonItemDetailActivity)
    }

    private fun onOperateClickHandler () {
        val safeInmail = inmail
        if (safeInmail == null) {
            R.string.pageInitArgumentsError.toast(this)
            return
        }

        val linkUrl = safeInmail.stringValue("linkUrl")
        // A non-Base64 link shows an error toast. A Base64 link that decodes to empty text
        // silently does nothing.
        if (linkUrl.isBase64()) {
            val linkUrlString = linkUrl!!.fromBase64()
            if (linkUrlString.isNotEmpty()) startLocalPage(linkUrlString!!)
        } else {
            R.string.pageArgumentsError.toast(this)
        }
    }
}
