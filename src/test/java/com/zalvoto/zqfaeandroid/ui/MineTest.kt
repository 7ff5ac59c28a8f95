/*
 * Exercises the mine tab's online-product pages, special products, appointment records, friend
 * invitations and feedback in Robolectric against the AppServer rule. Each test logs in as a
 * seeded user, opens one mine entry with openMineEntry, takes the started page with next and waits
 * for server data to show. openSeededContract is the shared path from login to the detail of the
 * first user's seeded contract. Some tests also check the server's state after an action: the
 * cancelled transfer with its restored holding, and the stored feedback.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.TextView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.mine.AppointmentRecordsActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.BuyOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.FeedbackActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.InviteFriendsActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyTransferOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyTransferredOnlineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.PayBackPlanActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.SearchFriendsActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.SpecialProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxConfirmLetterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.tencent.smtt.sdk.TbsReaderView

/** The mine tab's pages of online products, friends and feedback, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule
    val app = AppServer()

    /** From the login through the mine tab and the contract list to the seeded contract's detail. */
    private fun openSeededContract(): ContractDetailActivity {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llMyContract)
        val list = next<ContractOnlineProductActivity>()
        // The snapshot of the list is taken after the row's tap, which has already started the
        // detail page.
        list.tapInRow("ZQ-ON-101-301", R.id.tvSeeDetail)
        list.snap("mine-contracts")
        // apply waits for the 20,000.00 amount, so callers get the detail with its data in place.
        return next<ContractDetailActivity>().apply { until { texts().contains("20,000.00") } }
    }

    @Test
    fun holdingsListAndAHoldingsDetailWithItsContracts() {
        // The detail asks for the calendar (to remind of the due date).
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llMyHold)
        val list = next<HoldOnlineProductActivity>()
        // The holding shows 20,000.00 principal and 207.12 income. The pay-back plan below adds
        // these up to 20,207.12.
        until { list.texts().containsAll(listOf("稳盈90天", "20,000.00元", "207.12元")) }
        list.snap("mine-holdings")
        // This taps the first view with that id in the list, which is the link of the seeded
        // holding.
        list.tap(R.id.tvSeeDetail)
        val detail = next<HoldOnlineProductDetailActivity>()
        until { detail.texts().contains("ZQ-ON-101-301") }
        // The due date matches the one date in the pay-back plan.
        assertEquals("2024-08-31", detail.findViewById<TextView>(R.id.tvProductEnd).text.toString())
        detail.snap("mine-holding-detail")
        detail.tapText("ZQ-ON-101-301")
        val contract = next<ContractDetailActivity>()
        assertEquals("ZQ-ON-101-301", contract.findViewById<TextView>(R.id.tvContractCode).text.toString())
        contract.snap("mine-contract-detail")
    }

    @Test
    fun contractsListAndAContractsDetailWithItsDocument() {
        // Storage permissions are granted before the letter page downloads the contract's
        // document.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val contract = openSeededContract()
        assertTrue(contract.texts().contains("稳盈90天"))
        // The seeded holding is past its due date: it can no longer be put up for transfer.
        assertFalse(contract.findViewById<View>(R.id.btnTransfer).isEnabled)
        contract.tap(R.id.llConfirmLetter)
        val letter = next<AxConfirmLetterActivity>()
        // The seeded contract's document (its id is the number the app passes on) downloads and shows.
        val reader = letter.findViewById<ViewGroup>(R.id.flMain).children.filterIsInstance<TbsReaderView>().single()
        until { reader.openedPath?.endsWith("/download/401.pdf") == true }
        letter.tap(R.id.tvRight)
        // The right title button opens a dialog whose info text must mention the same document
        // number.
        until { "401" in (dialogView(R.id.tvInfo) as TextView).text }
        letter.snap("mine-confirm-letter")
    }

    @Test
    fun payBackPlanOfAContract() {
        openSeededContract().tap(R.id.llPayBackPlan)
        val plan = next<PayBackPlanActivity>()
        // One period: principal and income come back at the due date.
        until { plan.texts().containsAll(listOf("第1期/共1期", "2024-08-31", "20,207.12")) }
        plan.snap("mine-pay-back-plan")
    }

    @Test
    fun specialProductsOfTheUsersTags() {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llSpecial)
        val page = next<SpecialProductActivity>()
        until { page.texts().contains("月月享30天") }
        // Only products for the user's tags appear: the tagged product shows, and the ordinary
        // 稳盈90天 must not.
        assertFalse(page.texts().contains("稳盈90天"))
        page.snap("mine-special")
    }

    @Test
    fun appointmentRecords() {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llAppointment)
        val page = next<AppointmentRecordsActivity>()
        // The record shows the booked product, its amount and the booked time.
        until { page.texts().containsAll(listOf("尊享一年期", "1,000,000.00元", "2026-12-12 10:00:00")) }
        page.snap("mine-appointments")
    }

    @Test
    fun buyingList() {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llMyBuy)
        val page = next<BuyOnlineProductActivity>()
        until { page.texts().containsAll(listOf("稳盈90天", "20,000.00元", "2024-06-01 10:15:00")) }
        page.snap("mine-buying")
    }

    @Test
    fun myTransferringAndTransferredOnlineProductsCancelAndDealDetail() {
        // The third seeded user is the seller, so the page lists both the open and the dealt
        // transfers.
        logInToMain("13800000003", "Zxc12345").openMineEntry(R.id.llMyTransfer)
        val page = next<MyTransferOnlineProductActivity>()
        page.waitForText("ZQ-ON-101-302")
        page.snap("mine-transferring")
        page.tapInRow("ZQ-ON-101-302", R.id.llCancelTransfer)
        var confirm: View? = null
        // The confirm view is looked up in the latest dialog on each pass, because the dialog may
        // not exist yet. The wait ends only once the view is shown.
        until { confirm = ShadowDialog.getLatestDialog()?.findViewById(R.id.tvConfirm); confirm?.isShown == true }
        confirm!!.tap()
        until { ShadowToast.getTextOfLatestToast() == "已撤销转让" }
        // On the server, cancelling sets transfer 701 to cancelled and puts holding 302 back to
        // holding. The row also leaves the list.
        assertEquals("cancelled", app.server.state().transfer(701).status)
        assertEquals("holding", app.server.state().holding(302).status)
        assertFalse(page.texts().contains("ZQ-ON-101-302"))

        page.tap(R.id.tvTransferred)
        page.waitForText("ZQ-ON-101-303")
        page.snap("mine-transferred")
        page.tapInRow("ZQ-ON-101-303", R.id.tvSeeDetail)
        val detail = next<MyTransferredOnlineProductDetailActivity>()
        // Bought for 5000.00, held 19 days, sold for 5008.00 less the 0.2 % charge of 10.00: 4998.00 back, 2.00 lost.
        until { detail.texts().containsAll(listOf("5,000.00", "19", "5,008.00", "10.00", "4,998.00", "-2.00")) }
        detail.snap("mine-transferred-detail")
    }

    @Test
    fun inviteFriendsAndSearchAmongThem() {
        logInToMain("13800000003", "Zxc12345").openMineEntry(R.id.llInviteFriends)
        val page = next<InviteFriendsActivity>()
        until { page.texts().contains("138****0004") }
        // The counts come with a request of their own.
        val registered = page.findViewById<TextView>(R.id.tvRegistAccount)
        until { registered.text.isNotEmpty() }
        // One registered friend, matching the masked phone listed above.
        assertEquals("1", registered.text.toString())
        page.snap("mine-invite-friends")
        page.tap(R.id.itvRight)
        val search = next<SearchFriendsActivity>()
        // Search matches on digits of the phone: 0004 finds the friend's full number, and 0002
        // must not show that friend.
        search.type(R.id.cetInput, "0004")
        until { search.texts().contains("13800000004") }
        search.snap("mine-search-friends")
        search.type(R.id.cetInput, "0002")
        until { !search.texts().contains("13800000004") }
        search.snap("mine-search-friends-none")
    }

    @Test
    fun sendFeedbackAndAnEmptyTextIsRefused() {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.tvFeedback)
        val page = next<FeedbackActivity>()
        page.snap("mine-feedback")
        page.tap(R.id.lbSubmit)
        // An empty text is refused on the page itself: a toast appears and the server stores
        // nothing.
        assertEquals("请写下您的意见", ShadowToast.getTextOfLatestToast())
        assertTrue(app.server.state().feedbacks.isEmpty())
        page.type(R.id.cetFeedback, "希望增加短期产品")
        page.tap(R.id.lbSubmit)
        until { page.isFinishing }
        // After the second submit, exactly one feedback is stored, under the user's account and
        // with the typed text.
        val sent = app.server.state().feedbacks.single()
        assertEquals(listOf("ZQ10000001", "希望增加短期产品"), listOf(sent.account, sent.feedback))
    }
}
