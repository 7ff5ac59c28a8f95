/*
 * Covers the discover tab and the pages that open from it, plus the member centre and the QR
 * scanner, against the stub server from the AppServer rule. discoverPage logs in, switches to the
 * discover tab, selects its activity or information page and returns that page's view, in which
 * rows are found by their text. Most tests go from a list to a WebKitActivity and check its title,
 * its share button, or the URL in its intent. Sharing is checked through ShareAction's last
 * platform and last shared content, which are set on the class and so outlive a single test.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllAnnouncementActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllCentersIntroduceActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.MemberCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.scan.QrCodeScannerActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.util.extension.toBase64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    @get:Rule
    val app = AppServer()

    /** The discover tab's activity page (0) or information page (1), after logging in. */
    private fun discoverPage(index: Int): View {
        val discover = logInToMain("13800000001", "Abc12345").tab(R.id.rbTabInfo).requireView()
        // Index 0 picks the activity header; any other index picks the information header.
        discover.findViewById<View>(if (index == 0) R.id.tvActivity else R.id.tvInformation).performClick()
        // Half a second of idling lets the pager switch pages before the fragment's view is read.
        idle(500)
        val pager = discover.findViewById<ViewPager>(R.id.vpMain)
        // Takes the fragment for the index from the pager's adapter and requires that it already
        // has a view.
        return (pager.adapter as FragmentStatePagerAdapter).getItem(index).requireView()
    }

    private fun Int.text() = application.getString(this)

    @Test
    fun allActivitiesListsTheActivitiesAndOpensOne() {
        discoverPage(0).row("精彩活动").findViewById<View>(R.id.tvSeeAll).tap()
        val all = next<AllActivity>()
        all.row("稳健收益，安心之选")
        all.snap("discover-all-activities")
        all.row("稳健收益，安心之选").tap()
        val web = next<WebKitActivity>()
        assertEquals("新春理财季", web.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.itvRight).visibility)   // it may be shared
        web.snap("discover-activity-page")
    }

    @Test
    fun allAnnouncementsListsTheNewestFirst() {
        discoverPage(0).row("平台公告").findViewById<TextView>(R.id.tvSeeAll).apply {
            // The label counts the announcements, two here.
            assertEquals("查看全部(2)", text.toString())
        }.tap()
        val all = next<AllAnnouncementActivity>()
        // Each row shows its date.
        until { "2026-11-01" in all.row("春节期间到期产品顺延兑付").texts() }
        val texts = all.texts()
        // indexOf gives −1 for missing text, so the range from 0 requires both titles to be
        // present and the newer one to come first.
        assertTrue(texts.indexOf("12月20日凌晨系统升级维护") in 0 until texts.indexOf("春节期间到期产品顺延兑付"))
        all.snap("discover-all-announcements")
    }

    @Test
    fun allCentersListsTheServiceCentres() {
        discoverPage(1).row("资讯头条").findViewById<View>(R.id.tvSeeAll).tap()
        val all = next<AllCentersIntroduceActivity>()
        all.row("上海服务中心介绍")
        all.snap("discover-all-centers")
        all.row("上海服务中心介绍").tap()
        assertEquals("上海服务中心", next<WebKitActivity>().findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun memberCenterKeepsTheServersLinkAndOpensTheRecords() {
        val mine = logInToMain("13800000001", "Abc12345").tab(R.id.rbTabMine).requireView()
        until { mine.findViewById<View>(R.id.tvGradeBig)?.isShown == true }
        mine.findViewById<View>(R.id.tvGradeBig).tap()
        val member = next<MemberCenterActivity>()
        // The member centre stores the link the server sends in preferences; the test waits until
        // it is saved.
        until { application.preference.memberCenterUrl == "https://ucapp.company.example/company/pages/member.html" }
        member.snap("discover-member-center")
        member.tap(R.id.tvRight)
        val records = next<WebKitActivity>()
        assertEquals(R.string.getRecord.text(), records.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The records page opens with query parameters appended to the records link.
        assertTrue(records.intent.getStringExtra("url")!!.startsWith("https://uc.example/site/rights/history.html?"))

        // The next visit opens the page the server named.
        mine.findViewById<View>(R.id.tvGradeBig).tap()
        // On the second visit the page opens with the saved link plus query parameters.
        assertTrue(next<MemberCenterActivity>().intent.getStringExtra("mUrl")!!
                .startsWith("https://ucapp.company.example/company/pages/member.html?"))
    }

    @Test
    fun aWebPageSharesToWeChatOnceItIsInstalled() {
        // Reset first, since a value left by another test would make the null check below
        // meaningless.
        ShareAction.lastShared = null
        discoverPage(0).row("平台公告").findViewById<View>(R.id.tvSeeAll).tap()
        next<AllAnnouncementActivity>().row("春节期间到期产品顺延兑付").tap()
        val web = next<WebKitActivity>()
        web.tap(R.id.itvRight)
        until { R.string.pleaseInstallWeChatFirst.text() in web.texts() }
        // Without the sharing app installed, a prompt is shown and nothing is shared.
        assertEquals(null, ShareAction.lastShared)

        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        web.tap(R.id.itvRight)
        // Once it is installed, the share button opens a dialog and the friends entry sends the
        // page.
        dialogView(R.id.llShareWeChatFriends).tap()
        until { ShareAction.lastShared != null }
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastPlatform)
        assertEquals("https://ucapp.company.example/company/pages/welcome1.html", ShareAction.lastShared.url)
        assertEquals("春节假期安排公告", ShareAction.lastShared.title)
        web.snap("discover-web-shared")
    }

    @Test
    fun scanningACodeOpensItsPage() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // The device's player plays the scan tone (assets/media/ScanSuccess.wav, 150 ms).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(150, 0) }
        val home = logInToMain("13800000001", "Abc12345").tab(R.id.rbTabHomePage).requireView()
        home.findViewById<View>(R.id.itvRight).tap()
        val scanner = next<QrCodeScannerActivity>()
        scanner.snap("discover-scanner")
        // The scanned text is fields joined by $ and encoded with toBase64, the link first and the
        // page title second; the $ signs are escaped so Kotlin keeps them literal.
        val code = "https://ucapp.company.example/company/pages/welcome1.html\$扫码有礼\$1\$1".toBase64()
        scanner.findViewById<QRCodeView>(R.id.zvMain).decodeQRCode(qrImage(code))
        val web = next<WebKitActivity>()
        assertEquals("扫码有礼", web.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.itvRight).visibility)
        // A link to the company's own pages gets a phone parameter added to its query.
        assertTrue("phone=13800000001" in web.intent.getStringExtra("url")!!)
        idle(500)
        // The scanner closes itself shortly after opening the page.
        assertTrue(scanner.isFinishing)
        web.snap("discover-scanned-page")

        // The user's info goes only to the company's own pages.
        web.finish()
        home.findViewById<View>(R.id.itvRight).tap()
        val outside = "https://pages.elsewhere.example/gift.html\$有礼\$0\$1".toBase64()
        next<QrCodeScannerActivity>().findViewById<QRCodeView>(R.id.zvMain).decodeQRCode(qrImage(outside))
        // A link elsewhere is opened exactly as scanned, with nothing added.
        assertEquals("https://pages.elsewhere.example/gift.html", next<WebKitActivity>().intent.getStringExtra("url"))
    }

    private fun qrImage(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Pixels are row-major: index it is column it % 240 and row it / 240, so index 481 is
        // column 1, row 2; set modules become black.
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888)
    }
}
