/*
 * Robolectric tests for the product flows that start from the finance tab or from the mine tab's
 * contracts, run against the AppServer rule's stub server. Each test walks from a detail page
 * through confirm and payment to a success page. It then checks the server state that the step
 * should have changed: the balance, holdings, transfers, appointments or mails. Private helpers
 * wrap the steps the tests share, such as switching pager tabs, waiting for a shown dialog and
 * typing the pay password. The tall screen qualifier keeps every list group laid out, so text taps
 * can reach rows further down.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.ui.activity.finance.AllOptimalProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.*
import com.zalvoto.zqfaeandroid.ui.activity.transfer.ConfirmHangOnlineProductForSellActivity
import com.zalvoto.zqfaeandroid.ui.activity.transfer.HangOnlineProductForSellActivity
import com.zalvoto.zqfaeandroid.ui.activity.transfer.HangOnlineProductForSellSuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.time.LocalDate

/** The product jobs from the app's start: details, buying, appointments, transfers, hanging for sale. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp") // tall enough for every group of the finance tab's list
class ProductsTest {
    @get:Rule
    val app = AppServer()

    private val state get() = app.server.state()
    /**
     * The holder of account ZQ10000001, whose balance starts at 50,000 as the refusal test shows,
     * and whose holdings the purchase tests check.
     */
    private fun user() = state.user("ZQ10000001")

    /** Taps a tab of a fragment's pager and gives the page it shows. */
    private fun Fragment.page(tab: Int): Fragment {
        requireView().findViewById<View>(tab).performClick()
        // The 1000 ms idle lets the pager settle on the tapped tab before currentItem is read; the
        // fragment returned is the adapter's getItem for that position.
        idle(1000)
        val pager = requireView().findViewById<ViewPager>(R.id.vpMain)
        return (pager.adapter as FragmentStatePagerAdapter).getItem(pager.currentItem)
    }

    /**
     * Logs in and returns the finance tab's fragment, the starting point of most tests here.
     */
    private fun finance() = logInToMain("13800000001", "Abc12345").tab(R.id.rbTabFinance)

    /** The shown dialog's window. */
    private fun FragmentActivity.dialogView(): View {
        var dialog: DialogFragment? = null
        until {
            // Keeps the last showing DialogFragment in the manager's list. It is assigned inside
            // the until block, which is why it is a nullable var that is checked there.
            dialog = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true }
            dialog != null
        }
        // The decor view covers the whole dialog window, so callers can search it for texts and
        // ids.
        return dialog!!.dialog!!.window!!.decorView
    }

    /** Types the pay password into the pay-password dialog's code cells. */
    private fun FragmentActivity.payWith(password: String) =
        dialogView().findViewById<MaterialCodeInputView>(R.id.civPayPassword).getEditText().setText(password)

    /**
     * Polls until some text on the page contains the given one, so a caller may pass just part of
     * a longer label.
     */
    private fun FragmentActivity.shows(text: String) = until { texts().any { it.contains(text) } }

    /**
     * Opens the optimal group's 90-day product and waits until the invest button is enabled, which
     * marks the detail as loaded.
     */
    private fun openOnlineProduct(): ProductDetailActivity {
        finance().page(R.id.tvOptimal).requireView().tapText("稳盈90天")
        return next<ProductDetailActivity>().apply { until { findViewById<View>(R.id.btnInvestment).isEnabled } }
    }

    @Test
    fun onlineProductDetailShowsRatesTagsFloatRatesAndCollectProgress() {
        val detail = openOnlineProduct()
        // The collected share shown in the text is the same 36 the progress bar holds.
        detail.shows("已募集36%")
        // The float rates widen the rate to their range; transfer, limit and the server's tags.
        assertTrue(detail.texts().containsAll(listOf("4.2% ~ 4.6%", "3,200,000.00元", "可转让", "限购20万", "R2")))
        assertEquals(36, detail.findViewById<ProgressBar>(R.id.pbCollect).progress)
        detail.tapText("浮动收益")
        val dialog = detail.dialogView()
        // The two tiers, 1–10万 at 4.2% and 10–20万 at 4.6%, are the ends of the 4.2% ~ 4.6% range
        // the detail shows.
        assertTrue(dialog.texts().containsAll(listOf("浮动收益", "1～10万元", "4.2%", "10～20万元", "4.6%")))
        dialog.tapText("我知道了")
        detail.snap("product-detail")
    }

    @Test
    fun buyingAnOnlineProductTakesTheMoneyAndAddsTheHolding() {
        val detail = openOnlineProduct()
        detail.tap(R.id.btnInvestment)
        val confirm = next<ConfirmBuyOnlineProductActivity>()
        // 13000 is above the 10,000 start amount and within the 50,000 balance, so the purchase is
        // allowed.
        confirm.type(R.id.cetInvestment, "13000")
        // The checkbox is set directly rather than clicked.
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        confirm.tap(R.id.lbConfirmInvestment)
        confirm.payWith("123456")
        val success = next<BuyOnlineProductSuccessActivity>()
        success.shows("起息日后可在持有产品中查看")
        assertTrue(success.texts().containsAll(listOf("购买成功", "我知道了")))
        // The success page refreshes the user's assets.
        until { application.userInfo?.userHsInfo?.assetInfo?.availableAmount?.let { BigDecimal(it).compareTo(BigDecimal(37000)) == 0 } == true }
        // 50,000 − 13,000 = 37,000; setScale(2) makes equals compare against 37000.00.
        assertEquals(BigDecimal("37000.00"), user().balance.setScale(2))
        // compareTo ignores scale, so 13000 matches whatever scale the server stores.
        assertTrue(state.holdingsOf("ZQ10000001").any { it.productId == 101L && it.amount.compareTo(BigDecimal(13000)) == 0 })
        // The user's mail names the product and the amount to two decimals.
        until { state.mails.any { it.account == "ZQ10000001" && it.content.contains("稳盈90天 13000.00 元") } }
        detail.snap("buy-detail"); confirm.snap("buy-confirm"); success.snap("buy-success")
    }

    @Test
    fun amountsUnderTheStartAmountOrOverTheBalanceAreRefused() {
        val detail = openOnlineProduct()
        detail.tap(R.id.btnInvestment)
        val confirm = next<ConfirmBuyOnlineProductActivity>()
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        // 5000 is under the 10,000 start amount and is refused; 60000 is then over the 50,000
        // balance and refused too.
        confirm.type(R.id.cetInvestment, "5000")
        confirm.tap(R.id.lbConfirmInvestment)
        confirm.shows("投资金额须为10,000元起投")
        confirm.type(R.id.cetInvestment, "60000")
        confirm.tap(R.id.lbConfirmInvestment)
        confirm.shows("投资金额超过账户余额")
        // The unchanged 50,000.00 shows that neither refused amount took any money.
        assertEquals(BigDecimal("50000.00"), user().balance.setScale(2))
        confirm.snap("buy-confirm-refused")
    }

    @Test
    fun transferProductDetailAndPurchase() {
        // The transfer page holds its own pager, so page is called twice: first the transfer tab,
        // then its optimal sub-tab.
        finance().page(R.id.tvTransfer).page(R.id.tvOptimalTransfer).requireView().tapText("稳盈90天")
        val detail = next<TransferProductDetailActivity>()
        // The transfer's price of 10,020.00 marks the detail as loaded; it is what the purchase
        // takes below.
        detail.shows("10,020.00 元")
        detail.tap(R.id.btnInvestment)
        val confirm = next<ConfirmBuyOnlineTransferProductActivity>()
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        confirm.tap(R.id.lbConfirmInvestment)
        confirm.payWith("123456")
        val success = next<BuyOnlineTransferProductSuccessActivity>()
        assertTrue(success.texts().containsAll(listOf("受让成功", "可在持有产品中查看", "我知道了")))
        val transfer = state.transfer(701)
        assertEquals("transferred", transfer.status)
        assertEquals("ZQ10000001", transfer.buyer)
        // 50,000 − 10,020 = 39,980.
        assertEquals(BigDecimal("39980.00"), user().balance.setScale(2))
        // The new holding is linked to transfer 701 and keeps the 10,000 principal, though it cost
        // 10,020.
        assertTrue(state.holdingsOf("ZQ10000001").any { it.fromTransferId == 701L && it.amount.compareTo(BigDecimal(10000)) == 0 })
        detail.snap("transfer-detail"); confirm.snap("transfer-confirm"); success.snap("transfer-success")
    }

    @Test
    fun offlineProductDetailAndAppointment() {
        finance().page(R.id.tvHonor).requireView().tapText("尊享一年期")
        val detail = next<OfflineProductDetailActivity>()
        until { detail.findViewById<View>(R.id.btnInvestment).isEnabled }
        assertTrue(detail.texts().containsAll(listOf("6.5%", "业绩比较基准", "100 万元起购", "立即预约")))
        assertFalse(detail.texts().contains("浮动收益")) // no float rates
        detail.tap(R.id.btnInvestment)
        val confirm = next<ConfirmAppointmentOfflineProductActivity>()
        // 1,000,000 is the 100万 start amount the detail shows.
        confirm.type(R.id.cetAppointment, "1000000")
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        confirm.tap(R.id.lbConfirmAppointment)
        confirm.payWith("123456")
        val success = next<AppointmentOfflineProductSuccessActivity>()
        assertTrue(success.texts().containsAll(listOf("预约成功", "我知道了")))
        val appointment = state.appointments.single { it.id != 901L } // 901 is seeded
        assertEquals("ZQ10000001", appointment.account)
        assertEquals(201L, appointment.productId)
        assertEquals(0, BigDecimal(1000000).compareTo(appointment.amount))
        detail.snap("offline-detail"); confirm.snap("offline-confirm"); success.snap("offline-success")
    }

    /**
     * Opens the honor transfer from the transfer tab's honor sub-tab; the 1,035,000 amount
     * appearing marks the page as loaded.
     */
    private fun openHonorTransfer(): HonorTransferProductDetailActivity {
        finance().page(R.id.tvTransfer).page(R.id.tvHonorTransfer).requireView().tapText("尊享一年期")
        return next<HonorTransferProductDetailActivity>().apply { shows("1,035,000") }
    }

    @Test
    fun honorTransferProductAppointment() {
        // With an e-sign id already set, applying goes straight to the confirm page; the next test
        // shows what happens without one.
        user().axSignUserId = "AX880001"
        val detail = openHonorTransfer()
        detail.tap(R.id.lbTransferApply)
        val confirm = next<ConfirmAppointmentHonorTransferProductActivity>()
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        confirm.tap(R.id.lbConfirmApply)
        confirm.payWith("123456")
        val success = next<AppointmentHonorTransferProductSuccessActivity>()
        assertTrue(success.texts().containsAll(listOf("预约成功", "我知道了")))
        val appointment = state.appointments.single { it.id != 901L } // 901 is seeded
        // 703 is the honor transfer the detail showed; the appointment points at it rather than at
        // a product.
        assertEquals(703L, appointment.transferId)
        assertEquals("ZQ10000001", appointment.account)
        detail.snap("honor-transfer-detail"); confirm.snap("honor-transfer-confirm"); success.snap("honor-transfer-success")
    }

    @Test
    fun eSignAccountIsOpenedBeforeAnHonorTransferAppointment() {
        // No axSignUserId is set, so applying first opens the dialog that leads to opening the
        // e-sign account.
        val detail = openHonorTransfer()
        detail.tap(R.id.lbTransferApply)
        detail.dialogView().tapText("立即开通")
        val open = next<OpenAxAccountActivity>()
        assertTrue(open.texts().containsAll(listOf("《安心签服务协议》", "《安心签隐私声明》", "我已阅读并同意")))
        open.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        open.tapText("立即开通")
        val done = open.dialogView()
        assertTrue(done.texts().contains("安心签账户开通成功"))
        done.tapText("我知道了")
        until { open.isFinishing }
        // Opening the account writes AX880001 to the user on the server.
        assertEquals("AX880001", user().axSignUserId)
        open.snap("esign-open-account")
    }

    @Test
    fun investmentRecordOfAProduct() {
        val detail = openOnlineProduct()
        detail.tapText("投资记录")
        val records = next<InvestmentRecordActivity>()
        records.shows("20,000.00 元")
        // The record rows show masked buyer accounts beside their amounts.
        assertTrue(records.texts().containsAll(listOf("发行金额", "M88****001", "M88****003", "10,000.00 元")))
        records.snap("investment-records")
    }

    @Test
    fun payBackPlanOfAProduct() {
        val detail = openOnlineProduct()
        detail.tapText("回款计划")
        val plan = next<ProductPayBackPlanActivity>()
        // The value date is tomorrow by the server's today, and the pay-back row's date is 90 days
        // after it.
        val value = state.today().plusDays(1)
        plan.shows(value.plusDays(90).toString())
        until { "到期后2个工作日内回款" in plan.texts() } // the whole tip of the row: 回款 once
        plan.snap("pay-back-plan")
    }

    @Test
    fun allOptimalProducts() {
        finance().page(R.id.tvOptimal).requireView().tapText("查看全部(1)")
        val all = next<AllOptimalProductActivity>()
        all.shows("月月享30天")
        // The row shows the range of the float rates and the start amount in whole 万.
        until { all.row("稳盈90天").texts().containsAll(listOf("4.2% ~ 4.6%", "1 万元起投")) }
        all.snap("all-optimal")
    }

    @Test
    fun hangAnOnlineHoldingForSale() {
        // Fixing the server's today keeps the interest figures below the same on any run: on that
        // date the seeded holding 301 has run 29 of its 90 days.
        state.fixedToday = LocalDate.of(2024, 7, 1)
        // The contract detail asks for the storage (its documents).
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // From the mine tab's contracts to the seeded holding's contract, which runs on that day.
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llMyContract)
        // ZQ-ON-101-301 is the contract of product 101's holding 301.
        next<ContractOnlineProductActivity>().tapInRow("ZQ-ON-101-301", R.id.tvSeeDetail)
        val contract = next<ContractDetailActivity>()
        // The transfer button is enabled only once the contract detail has loaded.
        until { contract.findViewById<View>(R.id.btnTransfer).isEnabled }
        contract.tap(R.id.btnTransfer)
        val hang = next<HangOnlineProductForSellActivity>()
        // The price starts at the principal and the interest due; the charges are the server's.
        hang.shows("20066.74")
        assertTrue(hang.texts().containsAll(listOf("40.00元", "60.00元")))
        assertEquals("20,000.00", hang.findViewById<TextView>(R.id.tvHoldAmount).text.toString())
        // The buyer is paid the whole 90-day period's interest (207.12) at the due date: 4.2% over the 61 days left.
        assertEquals("140.38", hang.findViewById<TextView>(R.id.tvExpectIncome).text.toString())
        assertEquals("4.2%", hang.findViewById<TextView>(R.id.tvExpectRate).text.toString())
        hang.tapText("下一步")
        val confirm = next<ConfirmHangOnlineProductForSellActivity>()
        confirm.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        confirm.tapText("确认挂牌")
        confirm.payWith("123456")
        val success = next<HangOnlineProductForSellSuccessActivity>()
        assertTrue(success.texts().containsAll(listOf("挂牌成功", "我知道了")))
        // Exactly one transfer exists for holding 301; its charge is the 40.00 the page showed,
        // and its price is the page's starting price.
        val transfer = state.transfers.single { it.holdingId == 301L }
        assertEquals("transferring", transfer.status)
        assertEquals(BigDecimal("40.00"), transfer.charge)
        assertEquals(BigDecimal("20066.74"), transfer.price)
        // The holding itself is marked transferring along with the transfer.
        assertEquals("transferring", state.holding(301).status)
        contract.snap("hang-contract"); hang.snap("hang"); confirm.snap("hang-confirm"); success.snap("hang-success")
    }
}
