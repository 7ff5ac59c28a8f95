package com.zalvoto.zqfaeandroid.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailBuySuccessItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailButtonItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailImageItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailPayBackItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailRedeemItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailStartValueItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTextItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTransferBuyItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTransferSoldItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.SystemInmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluatePromiseActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluateResultActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InmailAndRiskPagesTest {
    @get:Rule
    val app = AppServer()

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private val mail = """{"id":7,"title":"购买成功","content":"您已成功购买","createDate":"2024-06-01 10:15:05",
        "linkUrl":"https://ucapp.company.example/a.html${'$'}看看${'$'}1","linkTitle":"产品页","needUserInfo":0,
        "imageUrl":"https://ucapp.company.example/p.png",
        "extraData":{"productShortName":"稳盈90天","productCode":"P90","payMethod":"到期还本","buyAmount":"20000",
        "buyDate":"2024-06-01 10:15:05","startValueDate":"2024-06-02 00:00:00","endValueDate":"2024-09-01 00:00:00",
        "periodEndValueDate":"2024-09-01 00:00:00","transferPrice":"1000","transferAmount":"1000","lastRate":"5",
        "lastDeadline":30,"expectIncome":"4","transferSuccessDate":"2024-06-01","attrName":{"payMethodShort":"还款方式"}}}"""

    private fun <T : Activity> open(page: Class<T>, inmail: String? = mail): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), page)
        inmail?.let { intent.putExtra("inmail", it) }
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    @Test
    fun everyMailDetailPageShowsTheMail() {
        listOf(InmailTextItemDetailActivity::class.java, InmailImageItemDetailActivity::class.java,
                InmailButtonItemDetailActivity::class.java, InmailBuySuccessItemDetailActivity::class.java,
                InmailStartValueItemDetailActivity::class.java, InmailRedeemItemDetailActivity::class.java,
                InmailPayBackItemDetailActivity::class.java, InmailTransferSoldItemDetailActivity::class.java,
                InmailTransferBuyItemDetailActivity::class.java).forEach {
            val page = open(it)
            assertFalse(it.simpleName, page.isFinishing)
            assertEquals(it.simpleName, "购买成功", page.findViewById<TextView>(R.id.tvMsgTitle).text.toString())
            assertEquals(it.simpleName, "您已成功购买", page.findViewById<TextView>(R.id.tvContent).text.toString())
        }
        val buy = open(InmailBuySuccessItemDetailActivity::class.java)
        assertEquals("稳盈90天", buy.findViewById<TextView>(R.id.tvProductName).text.toString())
        assertEquals("2024-06-01", buy.findViewById<TextView>(R.id.tvBuyDate).text.toString())
    }

    @Test
    fun mailDetailOpensItsLinkAndHidesItWithoutAMail() {
        val page = open(InmailImageItemDetailActivity::class.java)
        val see = page.findViewById<TextView>(R.id.tvSeeDetail)
        assertEquals(View.VISIBLE, see.visibility)
        assertEquals("看看", see.text.toString())
        see.performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(WebKitActivity::class.java.name, next.component!!.className)
        assertEquals("https://ucapp.company.example/a.html", next.getStringExtra("url"))
        assertEquals("产品页", next.getStringExtra("titleStr"))
        assertTrue(next.getBooleanExtra("share", false))

        // A missing extra reads as an empty mail: the page stays, with no link to follow.
        val empty = open(InmailTextItemDetailActivity::class.java, null)
        assertEquals(View.GONE, empty.findViewById<TextView>(R.id.tvSeeDetail).visibility)
    }

    @Test
    fun mailPagesCloseWhenNobodyIsLoggedIn() {
        assertNull(AppApplication.instance.userInfo)
        assertTrue(open(InmailCenterActivity::class.java, null).isFinishing)
        assertTrue(open(SystemInmailActivity::class.java, null).isFinishing)
        assertTrue(open(RiskEvaluateResultActivity::class.java, null).isFinishing)
    }

    @Test
    fun riskPromiseNeedsTheBoxesCheckedFirst() {
        val page = open(RiskEvaluatePromiseActivity::class.java, null)
        page.findViewById<View>(R.id.lbRiskEvaluate).performClick()
        idle(1)
        assertNull(shadowOf(page).nextStartedActivity)
        assertFalse(page.isFinishing)
    }

    @Test
    fun allActivitiesShowsTheEmptyTipWhenNothingLoads() {
        val page = open(AllActivity::class.java, null)
        val llPic = page.findViewById<LinearLayout>(R.id.llPic)
        waitFor { llPic.visibility == View.VISIBLE }
        assertTrue(page.findViewById<TextView>(R.id.tvPicTip).text.isNotEmpty())
    }

    @Test
    fun answersFourSevenAndEightAllAAreCaught() {
        val app = AppApplication.instance
        assertTrue(app.is478AllA("1-B-0,2-B-0,3-B-0,4-A-1,5-B-0,6-B-0,7-a-1,8-A-1"))
        assertFalse(app.is478AllA("1-B-0,2-B-0,3-B-0,4-A-1,5-B-0,6-B-0,7-B-1,8-A-1"))
        assertFalse(app.is478AllA(""))
    }
}
