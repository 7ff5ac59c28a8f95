/*
 * Drives the honor (offline product) pages of the mine tab in Robolectric against the AppServer
 * rule, logged in as the seller of the seeded offline transfers. Each test goes through openHonor,
 * which grants calendar permissions, logs in and opens MyHonorProductActivity. The test then
 * switches one of its tabs (overview, hold, contract or transfer) and follows rows into detail
 * activities, taking each new page with next. Checks poll with until, because the screens fill
 * from server responses after they open, and each reached screen is passed to snap under its own
 * name.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.view.View
import android.widget.TextView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.honor.HoldOfflineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.honor.OfflineContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyHonorProductActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The honor (offline products) pages of the mine tab, from the app's start, as the seller of the seeded offline transfers. */
@RunWith(RobolectricTestRunner::class)
class HonorTest {
    @get:Rule
    val app = AppServer()

    private fun openHonor(): MyHonorProductActivity {
        // The holding detail asks for the calendar (due date reminders).
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        logInToMain("13800000003", "Zxc12345").openMineEntry(R.id.llMyHonor)
        // next takes its type from the return type, so the started page must be
        // MyHonorProductActivity.
        return next()
    }

    @Test
    fun honorOverviewWithOfflineHoldingsAndTheirDetail() {
        val honor = openHonor()
        // Held: the 1,000,000.00 on transfer; gained: 1,030,000.00 - 2,000.00 charge - 1,000,000.00 of the dealt transfer.
        until { honor.findViewById<TextView>(R.id.tvHoldAmount).text.toString() == "1,000,000.00" }
        until { honor.findViewById<TextView>(R.id.tvTotalProfit).text.toString() == "28,000.00" }
        honor.snap("honor-overview")

        honor.tap(R.id.rbTabHold)
        honor.window.decorView.page().tapInRow("尊享一年期", R.id.tvSeeDetail)
        honor.snap("honor-holdings")
        // The holding detail lists its contract number, and tapping that number opens the contract
        // detail. The contract detail must show the same number and the 1,000,000.00 held on
        // transfer.
        val detail = next<HoldOfflineProductDetailActivity>()
        until { detail.texts().contains("ZQ-OFF-201-305") }
        detail.snap("honor-holding-detail")
        detail.tapText("ZQ-OFF-201-305")
        val contract = next<OfflineContractDetailActivity>()
        until { contract.texts().containsAll(listOf("ZQ-OFF-201-305", "1,000,000.00")) }
        contract.snap("honor-contract-detail")
    }

    @Test
    fun offlineContractsAndTheirDetail() {
        val honor = openHonor()
        honor.tap(R.id.rbTabContract)
        val contracts = honor.window.decorView.page()
        // Newest first: the contract of the holding sold by the dealt transfer.
        until { contracts.texts().containsAll(listOf("ZQ-OFF-201-306", "1,000,000.00元")) }
        honor.snap("honor-contracts")
        // Contract 306 belongs to the holding that the dealt transfer sold, so its detail shows it
        // as transferred.
        contracts.tapInRow("ZQ-OFF-201-306", R.id.tvSeeDetail)
        val contract = next<OfflineContractDetailActivity>()
        until { contract.texts().contains("1,000,000.00") }
        // A transferred contract has no pay-back plan left.
        assertFalse(contract.findViewById<View>(R.id.llPayBackPlan).isShown)
        // The contract date section stays visible even though the pay-back plan is hidden.
        assertTrue(contract.findViewById<View>(R.id.llContractDate).isShown)
        contract.snap("honor-contract-transferred")
    }

    @Test
    fun transferringAndTransferredOfflineProducts() {
        val honor = openHonor()
        honor.tap(R.id.rbTabTransfer)
        val transfers = honor.window.decorView.page()
        // The transferring sub-tab lists only the open transfer 305 with its asking price and
        // status.
        until { transfers.page().texts().containsAll(listOf("ZQ-OFF-201-305", "1,035,000.00元", "转让中")) }
        // This check runs right after the wait, when the list has loaded, so the dealt transfer
        // 306 must really be absent rather than not yet shown.
        assertFalse(transfers.page().texts().contains("ZQ-OFF-201-306"))
        honor.snap("honor-transferring")
        honor.tap(R.id.tvTransferred)
        // The transferred sub-tab shows 306 with its 1,030,000.00 price and 2,000.00 charge, the
        // same figures that give the overview's 28,000.00 gain.
        until { transfers.page().texts().containsAll(listOf("ZQ-OFF-201-306", "1,030,000.00元", "2,000.00元", "2026-12-05")) }
        honor.snap("honor-transferred")
    }
}
