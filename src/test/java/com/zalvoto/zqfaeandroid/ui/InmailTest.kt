/*
 * Walks the in-app mail screens of the first seeded user in Robolectric against the AppServer
 * rule. It covers the mail centre opened from the mine tab's message icon, its system, exclusive
 * and product lists, and the detail activity that each kind of mail opens. openMailCentre logs in,
 * waits for the mine tab's unread total and returns the centre's ActivityController from
 * nextController, so a test can pause and resume the centre and see its counts change. Later
 * screens are reached by tapping a row and taking the started page with next, and one test checks
 * that reading a mail marks it read on the server.
 */
package com.zalvoto.zqfaeandroid.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.inmail.ExclusiveInmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailButtonItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailBuySuccessItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailImageItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailPayBackItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailRedeemItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailStartValueItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTextItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTransferBuyItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailTransferSoldItemDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.ProductInmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.SystemInmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.require.RiskEvaluatePromiseActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class InmailTest {
    @get:Rule
    val app = AppServer()

    /** Like next(), but gives the controller, so the page can be left and come back to. */
    private inline fun <reified T : Activity> nextController(): ActivityController<T> {
        var intent: Intent? = null
        // The block both fetches and tests the next started intent, so each pass pulls a fresh one
        // off the application's queue of started activities.
        until { intent = shadowOf(application).nextStartedActivity; intent != null }
        // This fails the test when a different activity was started. setup() then creates, starts
        // and resumes the page with that same intent.
        assertEquals(T::class.java.name, intent!!.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    /** From the mine tab's message icon to the mail centre. */
    private fun openMailCentre(): ActivityController<InmailCenterActivity> {
        val mine = logInToMain("13800000001", "Abc12345").tab(R.id.rbTabMine).requireView()
        // The mine tab's total of 7 equals the centre's per-list counts added up: system 5,
        // exclusive 1 and product 1.
        until { mine.findViewById<TextView>(R.id.tvUnreadInmail).text.toString() == "7" }
        mine.findViewById<TextView>(R.id.itvMessage).tap()
        return nextController()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mailCentreShowsEachListWithItsNewestMailAndUnreadCount() {
        val centre = openMailCentre().get()
        // The wait covers all three lists before any exact value is checked, so no summary is read
        // while it is still empty.
        until { centre.text(R.id.tvSystemUnread) == "5" && centre.text(R.id.tvProductLatest).isNotEmpty() && centre.text(R.id.tvExclusiveLatest).isNotEmpty() }
        assertEquals("转让产品购买成功", centre.text(R.id.tvSystemLatest))
        assertEquals("请完成风险测评", centre.text(R.id.tvExclusiveLatest))
        assertEquals("1", centre.text(R.id.tvExclusiveUnread))
        assertEquals("新品上线", centre.text(R.id.tvProductLatest))
        assertEquals("1", centre.text(R.id.tvProductUnread))
        centre.snap("mail-centre")

        centre.tap(R.id.llSystem)
        next<SystemInmailActivity>().apply { row("欢迎使用本应用。"); snap("mail-system") }
        centre.tap(R.id.llExclusive)
        next<ExclusiveInmailActivity>().apply { row("完成风险测评后即可购买适合您的产品。"); snap("mail-exclusive") }
        centre.tap(R.id.llProduct)
        val product = next<ProductInmailActivity>()
        product.row("尊享一年期正在预约中。")
        // The product list must not contain the system text mail, whose title the detail test
        // below shows as 系统通知.
        assertFalse("系统通知" in product.texts())
        product.snap("mail-product")
    }

    @Test
    fun readingAMailLowersTheUnreadCount() {
        val centre = openMailCentre()
        until { centre.get().text(R.id.tvSystemUnread) == "5" }
        centre.get().tap(R.id.llSystem)
        next<SystemInmailActivity>().row("新春理财季").tap()
        val detail = next<InmailImageItemDetailActivity>()
        assertEquals("新春理财季", detail.text(R.id.tvMsgTitle))
        // Reading the image mail marks mail 503 read. The wait polls the server's state rather
        // than the screen.
        until { app.server.state().mail(503).read }
        detail.snap("mail-image")
        detail.tapText("查看活动")
        val web = next<WebKitActivity>()
        // The activity button hands its page URL and a share flag to WebKitActivity as intent
        // extras.
        assertEquals("https://ucapp.company.example/company/pages/welcome1.html", web.intent.getStringExtra("url"))
        assertTrue(web.intent.getBooleanExtra("share", false))

        // Pausing and resuming the centre's controller makes the page show fresh counts, so system
        // unread drops from 5 to 4 after the one mail is read.
        centre.pause().resume()
        until { centre.get().text(R.id.tvSystemUnread) == "4" }
    }

    @Test
    fun eachMailOpensItsDetailPage() {
        val centre = openMailCentre().get()
        centre.tap(R.id.llSystem)
        val system = next<SystemInmailActivity>()
        // Each system mail opens a detail activity of its own kind. The field checked for each
        // page ties it to its mail: product name, title, start of interest, due date and trade
        // dates.
        system.row("您已成功购买稳盈90天 20000.00 元。").tap()
        assertEquals("稳盈90天", next<InmailBuySuccessItemDetailActivity>().apply { snap("mail-buy-success") }.text(R.id.tvProductName))
        system.row("欢迎使用本应用。").tap()
        assertEquals("系统通知", next<InmailTextItemDetailActivity>().apply { snap("mail-text") }.text(R.id.tvMsgTitle))
        system.row("您购买的稳盈90天已开始计息。").tap()
        assertEquals("2024-06-02", next<InmailStartValueItemDetailActivity>().apply { snap("mail-start-value") }.text(R.id.tvStartValue))
        system.row("您持有的稳盈90天即将到期。").tap()
        assertEquals("2024-08-31", next<InmailRedeemItemDetailActivity>().apply { snap("mail-redeem") }.text(R.id.tvEndValue))
        system.row("稳盈90天的本息已回到您的账户。").tap()
        assertEquals("2024-08-31", next<InmailPayBackItemDetailActivity>().apply { snap("mail-pay-back") }.text(R.id.tvEndValue))
        system.row("您转让的稳盈90天已成交。").tap()
        assertEquals("2024-07-01", next<InmailTransferSoldItemDetailActivity>().apply { snap("mail-transfer-sold") }.text(R.id.tvTradeDate))
        system.row("您已成功购买转让产品稳盈90天。").tap()
        assertEquals("2024-07-02", next<InmailTransferBuyItemDetailActivity>().apply { snap("mail-transfer-buy") }.text(R.id.tvTradeDate))

        // The exclusive list's button mail leads to the risk evaluation.
        centre.tap(R.id.llExclusive)
        next<ExclusiveInmailActivity>().row("请完成风险测评").tap()
        val button = next<InmailButtonItemDetailActivity>()
        assertEquals("测评约需3分钟", button.text(R.id.tvContentTip))
        until { button.findViewById<View>(R.id.cvBottom).height > 0 }   // the button rises into sight
        button.snap("mail-button")
        // The button mail's operate button leads on to RiskEvaluatePromiseActivity.
        button.tap(R.id.btnOperate)
        next<RiskEvaluatePromiseActivity>().snap("mail-risk-promise")
    }
}
