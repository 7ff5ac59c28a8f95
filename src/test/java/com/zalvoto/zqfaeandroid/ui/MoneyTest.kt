/*
 * Robolectric tests for the money screens reached from the mine tab. They run against the
 * in-process stub server held by the AppServer rule, and check both what each page shows and what
 * the server state ends up holding. Each test logs in, opens an entry, takes the next activity and
 * asserts on its texts or views. Some tests first change the server state to set up their case,
 * such as a bank transfer, an extra holding or a smaller balance. The pay-back calendar test
 * registers DeviceCalendar under the calendar authority, so the reminder the app writes can be
 * read back as rows.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.component.view.calendar.CalendarView
import com.zalvoto.zqfaeandroid.stubserver.AccountArea
import com.zalvoto.zqfaeandroid.stubserver.Holding
import com.zalvoto.zqfaeandroid.ui.activity.account.AccountInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.CardDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.MoneyRecordActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.MyAssetActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.PayBackCalendarActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindCardActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindPingAnChannelActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.FillMoneyActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.WithdrawActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.WithdrawSuccessActivity
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Money in and out from the mine tab: assets, records, pay-back calendar, filling, withdrawing, cards. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    @get:Rule
    val app = AppServer()

    /**
     * A getter, not a stored value, so each use calls the server's state() again and sees it as it
     * stands at that moment.
     */
    private val state get() = app.server.state()

    @Test
    fun myAssetsShowTheMoneyAndHoldingsAsPieSlices() {
        // The 70,000.00 total is the seeded 50,000 available balance plus the 20,000 held, the
        // same two values the pie slices carry below.
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llAsset)
        val asset = next<MyAssetActivity>()
        assertTrue("70,000.00元" in asset.texts())
        // Maps each slice label to its value, so the check does not depend on slice order; two
        // slices with the same label would collapse into the later one.
        val slices = asset.findViewById<PieChart>(R.id.pcMain).data.dataSet.entries.associate { it.label to it.value }
        assertEquals(mapOf("可用余额" to 50000f, "持有金额" to 20000f), slices)
        asset.snap("money-my-asset")
    }

    @Test
    fun moneyRecordListsBankTransfersAndPurchases() {
        // The 1000 transfer is added before login, so the record list already has it when it first
        // loads.
        AccountArea.bankTransferIn(state, "F880001", BigDecimal("1000"))
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llAsset)
        next<MyAssetActivity>().tap(R.id.btnMoneyRecord)
        val record = next<MoneyRecordActivity>()
        record.waitForText("充值")
        val texts = record.texts()
        // Filtering keeps the page's order, so this also checks that the 1000 deposit is listed
        // above the 20,000 trade outflow.
        assertEquals(listOf("充值", "交易出金"), texts.filter { it == "充值" || it == "交易出金" })
        assertTrue("1000.00元" in texts && "20000.00元" in texts && "2024-06-01" in texts)
        record.snap("money-record")
    }

    /** The device's calendar: events and reminders kept in memory. */
    class DeviceCalendar : ContentProvider() {
        /**
         * Rows per table, keyed by the URI's last path segment, so events and any other calendar
         * table each get their own list.
         */
        val rows = mutableMapOf<String, MutableList<ContentValues>>()
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Nothing is ever removed, so the id handed out is the row's position counted from 1 and
         * stays unique within its table.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val table = rows.getOrPut(uri.lastPathSegment!!) { mutableListOf() }
            // _id is set to size + 1 before the append, and the URI returned after it carries
            // table.size, so both are equal: the first insert stores _id 1 and returns id 1.
            table += ContentValues(values).apply { put("_id", table.size + 1L) }
            return ContentUris.withAppendedId(uri, table.size.toLong())
        }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val table = rows[uri.lastPathSegment!!].orEmpty()
            // The columns are the union of every row's keys in first-seen order; an empty or
            // unknown table still yields a lone _id column, so MatrixCursor gets a valid shape and
            // simply has no rows.
            val columns = table.flatMap { it.keySet() }.distinct().ifEmpty { listOf("_id") }.toTypedArray()
            // Selection, arguments and sort order are ignored, so every row comes back in insert
            // order, with null in any column a row lacks.
            return MatrixCursor(columns).apply { table.forEach { row -> addRow(columns.map { row.get(it) }) } }
        }
        /**
         * Updates and deletes change nothing and report zero affected rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun payBackCalendarShowsTheDayTheMoneyComesBackAndAddsAReminder() {
        // Puts the provider behind the system calendar authority, so the app's calendar inserts
        // land in calendar.rows.
        val calendar = Robolectric.setupContentProvider(DeviceCalendar::class.java, "com.android.calendar")
        // With both calendar permissions granted, the app's permission checks pass without any
        // prompt.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val due = LocalDate.now().plusDays(10)
        // Product 101 and holding 9001 make up the contract number ZQ-ON-101-9001 that the page is
        // expected to show; the due date is 10 days from today.
        state.holdings.add(Holding().apply {
            id = 9001; account = "ZQ10000001"; productId = 101; amount = BigDecimal("10000"); expectedIncome = BigDecimal("103.56")
            buyTime = "${LocalDate.now()} 09:00:00"; valueDate = LocalDate.now().toString(); dueDate = due.toString()
        })
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.llPayBackCalendar)
        val page = next<PayBackCalendarActivity>()
        // The chosen day is two days after the due date: the holding's row and its 10-day
        // countdown are expected there, and so is the 17:00 reminder.
        val back = due.plusDays(2)
        until { page.findViewById<ViewPager>(R.id.vpMonths)?.adapter != null } // the months come with the data
        // Chooses the day through the calendar view's own handler, passing day, month and year in
        // that order.
        page.findViewById<CalendarView>(R.id.cvMain).onChooseDay(back.dayOfMonth, back.monthValue, back.year)
        until { page.findViewById<View>(R.id.tvAddRemind).isShown }
        assertTrue("ZQ-ON-101-9001" in page.texts() && "还有10天" in page.texts().joinToString())
        page.snap("money-pay-back-calendar")
        page.tap(R.id.tvAddRemind)
        tapInDialog("我知道了")
        val event = calendar.rows["events"]!!.single()
        assertEquals("回款提醒", event.getAsString("title"))
        // Both sides are cut to whole seconds, so any milliseconds in dtstart can't break the
        // match; the expected value is 17:00 on the pay-back day in the device's zone.
        assertEquals(back.atTime(LocalTime.of(17, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000, event.getAsLong("dtstart") / 1000)
        // Once the reminder is added, the add button is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.tvAddRemind).visibility)
    }

    @Test
    fun fillMoneyTellsWhereToTransferAndTheArrivingMoneyShowsInTheBalance() {
        val main = logInToMain("13800000001", "Abc12345")
        main.openMineEntry(R.id.btnFillMoney)
        val fill = next<FillMoneyActivity>()
        assertTrue(fill.texts().any { "5678" in it && "招商银行" in it })
        fill.snap("money-fill")
        // Tapping the account row copies the full account number to the clipboard, which is read
        // back below.
        fill.tap(R.id.llAccountNum)
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("1100000000000000", clipboard.primaryClip!!.getItemAt(0).text.toString())
        fill.tap(R.id.btnGotoFillMoney)
        tapInDialog("我知道了")
        // The user transfers at the bank; the money arrives in the fund account.
        AccountArea.bankTransferIn(state, "F880001", BigDecimal("2000"))
        // Finishing the fill page leaves the main activity, whose mine tab is then refreshed from
        // code.
        fill.finish()
        val mine = main.tab(R.id.rbTabMine).view!!
        // Starts the pull-to-refresh without a gesture, so the tab reloads assets that now include
        // the transfer.
        mine.findViewById<SlideDataLayout>(R.id.srlMain).codeBeginRefreshing()
        // 50,000 seeded plus the 2,000 transfer gives 52,000.00 on the tab; the cached user info
        // holds the same amount without grouping.
        until { mine.findViewById<TextView>(R.id.tvAvailableAmount).text.contains("52,000.00") }
        assertEquals("52000.00", application.userInfo!!.userHsInfo!!.assetInfo!!.availableAmount)
        main.snap("money-mine-balance")
    }

    /**
     * Runs one withdrawal up to the pay password: it idles 2 seconds for the page to load, types
     * the amount, confirms, waits for the password dialog and types the password into it. If until
     * gives up with an IllegalStateException, an AssertionError reports the page's texts instead,
     * so any refusal message shows in the failure.
     */
    private fun WithdrawActivity.withdraw(amount: String, payPassword: String = "123456") {
        idle(2000)
        type(R.id.cetWithdraw, amount)
        tap(R.id.lbConfirmWithdraw)
        try {
            until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.civPayPassword)?.isShown == true }
        } catch (e: IllegalStateException) {
            throw AssertionError("no pay password asked; shown: ${texts()}")
        }
        // getLatestDialog is the dialog the wait above found; the password goes into the edit text
        // behind its code cells.
        ShadowDialog.getLatestDialog().findViewById<MaterialCodeInputView>(R.id.civPayPassword).getEditText().setText(payPassword)
    }

    @Test
    fun withdrawReachesItsSuccessPageWhileMoreThanTheBalanceIsRefused() {
        logInToMain("13800000001", "Abc12345").openMineEntry(R.id.btnWithdraw)
        val withdraw = next<WithdrawActivity>()
        assertTrue(withdraw.texts().any { "招商银行" in it && "5678" in it })
        // 60000 is over the 50,000 balance, so the page refuses it itself, before any password is
        // asked.
        withdraw.type(R.id.cetWithdraw, "60000")
        withdraw.tap(R.id.lbConfirmWithdraw)
        withdraw.waitForText("超过可提现金额")
        withdraw.snap("money-withdraw")
        // Meanwhile the balance shrank on the server: the server refuses what the page still allows.
        state.user("13800000001").balance = BigDecimal("1000")
        // The page still allows 3000, but the server now holds 1000 and refuses it, leaving the
        // balance at 1000.
        withdraw.withdraw("3000")
        withdraw.waitForText("金额超过可提现余额")
        assertEquals(BigDecimal("1000"), state.user("13800000001").balance)
        // 600 fits in 1000, so it succeeds: 1000 − 600 = 400.
        withdraw.withdraw("600")
        next<WithdrawSuccessActivity>().snap("money-withdraw-success")
        // compareTo ignores scale, so 400 and 400.00 are equal here.
        assertEquals(0, BigDecimal("400").compareTo(state.user("13800000001").balance))
        // single() also proves that the refused attempts left no money record.
        assertEquals("提现", state.moneyRecords.single().type)
    }

    /** User 13800000004 without a card, from the account page to the bank's signing page. */
    private lateinit var accountInfo: AccountInfoActivity

    /**
     * Clears the card of user 13800000004 on the server and logs in through the account page. It
     * then enters the card number on the bind page and confirms the dialog. It returns the bind
     * page paired with the bank page opened from it, and leaves accountInfo set for the
     * card-detail test to tap again.
     */
    private fun openBankPageFor(cardNumber: String): Pair<BindCardActivity, BindPingAnChannelActivity> {
        state.user("13800000004").apply { bankCardNo = ""; bankName = "" }
        accountInfo = openAccountInfo("13800000004", "Asd12345")
        accountInfo.tap(R.id.llCardChannel)
        val bind = next<BindCardActivity>()
        bind.type(R.id.cetCardNumber, cardNumber)
        bind.tap(R.id.btnNextStep)
        tapInDialog("确定")
        return bind to next()
    }

    @Test
    fun bankChannelPageOpensTheBanksSigningPageForTheUserAndCard() {
        val (bind, bank) = openBankPageFor("6222020211112222")
        val url = Uri.parse(bank.findViewById<com.tencent.smtt.sdk.WebView>(R.id.wvMain).url)
        assertEquals("ebank.sdb.com.cn", url.host)
        // Spaces are stripped from each parameter before the comparison, so a card number grouped
        // with spaces still matches; a missing parameter stays null and fails the check.
        assertEquals(listOf("赵六", "440101199208081239", "13800000004", "6222020211112222", "F880004"),
                listOf("clubName", "idnumber", "mobile", "cardNo", "ThirdCustId").map { url.getQueryParameter(it)?.replace(" ", "") })
        // Left without signing: the card is not bound.
        bank.tap(R.id.itvLeft)
        // Delivers the bank page's result back to the bind page, which then reports that binding
        // did not succeed.
        bank.resultTo(bind)
        bind.waitForText("绑卡未成功")
        bind.snap("money-bind-card")
        // The server still holds an empty card number for the user.
        assertEquals("", state.user("13800000004").bankCardNo)
    }

    @Test
    fun boundCardIsNamedByItsNumberOnItsDetailPage() {
        val (bind, bank) = openBankPageFor("6222020211112222")
        // The user signs at the bank, which binds the card to the fund account.
        val number = Uri.parse(bank.findViewById<com.tencent.smtt.sdk.WebView>(R.id.wvMain).url).getQueryParameter("cardNo")!!
        AccountArea.bankBindCard(state, "F880004", number, "")
        bank.tap(R.id.itvLeft)
        bank.resultTo(bind)
        tapInDialog("我知道了")
        // The bind page finishes once the success dialog is dismissed.
        until { bind.isFinishing }
        assertEquals("6222020211112222", application.userInfo!!.userHsInfo!!.bankCardInfo!!.cardNumber)
        // Now that a card is bound, the same entry opens the card detail rather than the bind
        // page.
        accountInfo.tap(R.id.llCardChannel)
        val detail = next<CardDetailActivity>()
        until { detail.findViewById<TextView>(R.id.tvBank).text == "中国工商银行" }
        // Only the last four digits are checked, so the rest of the number may be shown in any
        // form.
        assertTrue(detail.texts().any { it.endsWith("2222") })
        detail.snap("money-card-detail")
    }
}
