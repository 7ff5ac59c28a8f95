/*
 * Shows the logged-in user's repayment calendar. After a precondition check, it posts the account
 * to "cr/getPayBackCalendarData" and stores the returned JsonArray of month objects in data. The
 * calendar view gets that array, and so do the monthly totals and the selected day's contract
 * list. CalendarView callbacks then keep these in step: a month change recomputes the totals and a
 * day change rebuilds the day detail. When the chosen day's first contract has a positive day
 * interval to its end date, calendar permissions are requested; a grant can reveal a button that
 * writes a 17:00 reminder into the system calendar, while a denial offers the settings screen,
 * whose return is handled in onActivityResult.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.DayDetailAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.permission.RequestExecutor
import com.zalvoto.zqfaeandroid.component.view.calendar.CalendarView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CalendarUtil
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import kotlinx.android.synthetic.main.pay_back_calendar_activity.*
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

class PayBackCalendarActivity : BaseActivity(), CalendarView.OnStateChangeListener {

    /**
     * Both permissions are requested together and also rechecked together after returning from
     * settings.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
    /**
     * This rationale continues the request at once, showing nothing of its own.
     */
    private val rationale: Rationale by lazy { Rationale { context: Context, permissions: List<String>, executor: RequestExecutor -> executor.execute() } }

    /**
     * Holds one element per month, where index 0 is January of the current year, so index = (year
     * − currentYear) × 12 + month − 1.
     */
    private var data = JsonArray()
    /**
     * This is a 1–12 month number, not an index into data.
     */
    private var showingMonth = 1
    private var chooseDate = Date()

    private val dayDetailAdapter by lazy { DayDetailAdapter(this, this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.primaryLight)
        setContentView(R.layout.pay_back_calendar_activity)
        initTitle()
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The code 1000 matches the one used when opening permission settings; that screen reports
        // no grant, so the permissions are checked again here.
        if (requestCode == 1000) {
            if (AndPermission.hasPermission(this, permissions.toList())) onPermissionGranted() else onPermissionDenied()
        }
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.payBackCalendar)
        tvTitle.setTextColor(Color.WHITE)
        tbTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryLight))

        itvLeft.setTextColor(Color.WHITE)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        cvMain.setOnStateChangeListener(this)

        // This turns off the list's own scrolling in both directions.
        srvDayDetail.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
            override fun canScrollHorizontally() = false
        }
        srvDayDetail.adapter = dayDetailAdapter
        tvAddRemind.setOnClickListener {
            // Rapid repeat taps are ignored so that one tap adds at most one calendar event.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            addRemindClickHandler()
        }
    }

    private fun initData() {
        // Any result other than true, including null, closes the activity before anything loads.
        if (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false) == true) {
            val now = Date()
            val calendar = Calendar.getInstance()
            calendar.time = now
            chooseDate = now
            // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3, which matches data index 2
            // for the current year.
            showingMonth = calendar.get(Calendar.MONTH) + 1
            tvShowingMonth.text = getChineseMonth(showingMonth)
            tvDayDetail.text = now.toDateStr("yyyy-MM-dd")

            getData()
        } else {
            finish()
        }
    }

    private fun getData() {
        // With no user, a toast appears and no request is sent.
        val userInfo = AppApplication.instance.getUserInfo() ?: return R.string.pleaseLoginFirst.toast(this)
        // The positional `{ getData() }` callback issues this same request again. onSuccess
        // replaces data completely and then refreshes the calendar, the totals and the day detail,
        // in that order.
        WebRequest.post(
            "{'account' : '${userInfo.account}'}",
            "cr/getPayBackCalendarData",
            supportFragmentManager,
            cvMain,
            true,
            { getData() },
            onSuccess = {
                data = it
                cvMain.setData(data)
                setMonthStatisticData(showingMonth)
                setPayBackDayDetail()
            }
        )
    }

    /**
     * Any value other than 1–11, including 0 or 13, falls through to December.
     */
    private fun getChineseMonth(month: Int): String {
        val monthResInt = when (month) {
            1 -> R.string.january
            2 -> R.string.february
            3 -> R.string.march
            4 -> R.string.april
            5 -> R.string.may
            6 -> R.string.june
            7 -> R.string.july
            8 -> R.string.august
            9 -> R.string.september
            10 -> R.string.october
            11 -> R.string.november
            else -> R.string.december
        }

        return getString(monthResInt)
    }

    private fun setMonthStatisticData(month: Int) {
        if (data.size() <= 0) return

        // The month is clamped into data's index range. For example, month 0 gives index 0, and
        // month 20 with 14 elements gives index 13.
        val validMonth = (month - 1).let { if (it < 0) 0 else it }.let {
            val max = data.size() - 1
            if (it > max) max else it
        }
        val monthData = data[validMonth].jsonObjectValue()
        // Only days flagged hasPayment count; when none are flagged, every total shows the zero
        // string.
        val monthDays = monthData.jsonArrayValue("days").map { it.jsonObjectValue() }.filter { it.booleanValue("hasPayment") }

        if (monthDays.isNotEmpty()) {
            var currentMonthPay = BigDecimal(0)
            var currentMonthIncome = BigDecimal(0)
            monthDays.forEach { day ->
                day.jsonArrayValue("contracts").map { it.jsonObjectValue() }.forEach { contract ->
                    val payPlan = contract.jsonObjectValue("curPeriodPayPlan")
                    // Principal (tradeNum) is added only when the current period is the last one.
                    // For example, index 2 with total 3 adds it, but index 1 does not. Income is
                    // added for every contract.
                    if (payPlan.intValue("index") == payPlan.intValue("total") - 1) {
                        // The number is formatted without grouping, so the string contains no
                        // separators for BigDecimal to reject.
                        currentMonthPay = currentMonthPay.add(BigDecimal(NumberUtil.format(contract.stringValue("tradeNum"), useGroup = false)))
                    }
                    currentMonthIncome = currentMonthIncome.add(BigDecimal(NumberUtil.format(payPlan.stringValue("income"), useGroup = false)))
                }
            }
            // The expected payback is principal plus income.
            tvExpectPayBackAmount.text = NumberUtil.format(currentMonthPay.add(currentMonthIncome).toPlainString())
            tvExpectIncome.text = NumberUtil.format(currentMonthIncome.toPlainString())
            tvPayBackAmount.text = NumberUtil.format(currentMonthPay.toPlainString())
        } else {
            tvExpectPayBackAmount.setText(R.string.moneyZeroStr)
            tvExpectIncome.setText(R.string.moneyZeroStr)
            tvPayBackAmount.setText(R.string.moneyZeroStr)
        }
    }

    private fun setPayBackDayDetail() {
        // The date label updates even when nothing else can be shown.
        tvDayDetail.text = chooseDate.toDateStr("yyyy-MM-dd")

        if (data.size() <= 0) return

        // Find date data
        val chooseCalendar = Calendar.getInstance()
        chooseCalendar.time = chooseDate
        val chooseYear = chooseCalendar.get(Calendar.YEAR)
        val chooseMonth = chooseCalendar.get(Calendar.MONTH) + 1
        val chooseDay = chooseCalendar.get(Calendar.DATE)

        val today = Date()
        // The same Calendar is reused for today, and only its year is read. For a current year Y,
        // choosing February of Y+1 gives (1 × 12) + 2 − 1 = 13.
        chooseCalendar.time = today

        val currentYear = chooseCalendar.get(Calendar.YEAR)

        val showingMonthIndex = (chooseYear - currentYear) * 12 + chooseMonth - 1
        // A date outside the loaded months returns early and leaves the previous list and labels
        // unchanged.
        if (showingMonthIndex < 0) return
        if (showingMonthIndex > data.size() - 1) return

        val monthDays = data[showingMonthIndex].jsonObjectValue().jsonArrayValue("days").map { it.jsonObjectValue() }
        val detailData = monthDays.filter { it.intValue("day") == chooseDay }
        // A day missing from the month's days also leaves the previous contents in place.
        if (detailData.isEmpty()) return

        val contracts = detailData[0].jsonArrayValue("contracts")
        dayDetailAdapter.setData(srvDayDetail, llDefaultItem, contracts)

        // The reminder button is hidden on every new selection, and only onPermissionGranted can
        // show it again.
        tvAddRemind.visibility = View.GONE

        if (contracts.size() <= 0) {
            tvLeftDays.visibility = View.GONE
        } else {
            tvLeftDays.visibility = View.VISIBLE
            // This default text and background are set first and replaced below once the end date
            // has been parsed.
            tvLeftDays.text = getString(R.string.todayIsProductExpireDay)
            tvLeftDays.setBackgroundResource(R.drawable.bg_calendar_left_days_click_background)
            // Only the first contract's curPeriodPayPlan end date decides the label.
            val productExpireDay = contracts[0].jsonObjectValue().jsonObjectValue("curPeriodPayPlan").stringValue("end").toDateObj()

            if (productExpireDay != null) {
                val dayInterval = today.dayInterval(productExpireDay)
                // Only a positive interval triggers the permission request. Zero means today is
                // the expiry day, and a negative interval or an unparsable date shows the
                // already-expired text.
                if (dayInterval > 0) {
                    tvLeftDays.text = String.format(getString(R.string.leftDaysFormatStr), dayInterval)
                    tvLeftDays.setBackgroundResource(R.drawable.bg_calendar_left_days_click_background)
                    requestCalendarPermission()
                } else if (dayInterval == 0) {
                    tvLeftDays.text = getString(R.string.todayIsProductExpireDay)
                    tvLeftDays.setBackgroundResource(R.drawable.bg_calendar_left_days_click_background)
                } else {
                    tvLeftDays.text = getString(R.string.productAlreadyExpire)
                    tvLeftDays.setBackgroundResource(R.drawable.bg_calendar_add_remind_click_background)
                }
            } else {
                tvLeftDays.text = getString(R.string.productAlreadyExpire)
                tvLeftDays.setBackgroundResource(R.drawable.bg_calendar_add_remind_click_background)
            }
        }
    }

    private fun requestCalendarPermission() {
        // The request is made only while the stored preference allows prompting, which
        // onPermissionDenied's cancel path can switch off.
        if (AppApplication.instance.getPreference().canRemindConferCalendarLimits()) {
            AndPermission.with(this)
                .permission(permissions)
                .rationale(rationale)
                .onGranted { onPermissionGranted() }
                .onDenied { onPermissionDenied() }
                .start()
        }
    }

    private fun onPermissionGranted() {
        // The comparison is against false, so a null result hides the button just as an existing
        // event does.
        tvAddRemind.visibility = if (CalendarUtil.systemCalendarEventsAlreadyExist(this, getString(R.string.remindTitle), chooseDate) == false) View.VISIBLE else View.GONE
    }

    private fun onPermissionDenied() {
        tvAddRemind.visibility = View.GONE
        AppApplication.instance.generateCiDialog(
            getString(R.string.canNotAccessCalendar),
            getString(R.string.accessSystemCalendar),
            getString(R.string.toSet),
            getString(R.string.days30DontRemindCalendarLimits),
            listener = (object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    // Opens app permission settings with code 1000, and onActivityResult then
                    // re-evaluates the permissions.
                    AndPermission.permissionSetting(this@PayBackCalendarActivity).execute(1000)
                }

                override fun onCancelButton() {
                    super.onCancelButton()
                    // Stores the user's refusal, which canRemindConferCalendarLimits reads before
                    // any later request.
                    AppApplication.instance.getPreference().refuseConferCalendarLimits()
                }
            })

        ).show(supportFragmentManager)
    }

    override fun onChooseDayChange(chooseDay: Date) {
        chooseDate = chooseDay
        setPayBackDayDetail()
    }

    override fun onShowingMonthChange(showingYear: Int, showingMonth: Int, showingMonthIndex: Int) {
        this.showingMonth = showingMonth
        tvShowingMonth.text = getChineseMonth(showingMonth)
        // showingMonthIndex is zero-based while setMonthStatisticData subtracts 1, so the + 1
        // restores the same index.
        setMonthStatisticData(showingMonthIndex + 1)
    }

    private fun addRemindClickHandler() {
        // The event time is the chosen date at 17:00:00 in local time, passed to the calendar
        // helper as epoch milliseconds.
        val today = Calendar.getInstance()
        today.time = chooseDate
        today.set(Calendar.HOUR_OF_DAY, 17)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)

        if (CalendarUtil.addSystemCalendarEvent(this, getString(R.string.remindTitle), getString(R.string.remindDesc), today.time.time)) {
            AppApplication.instance.generateCiDialog(
                getString(R.string.addSystemCalendarReminderSuccess),
                getString(R.string.addSystemCalendarReminderSuccessTip),
                getString(R.string.iKnow),
                listener = (object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        // After a successful add, confirming hides the button so that the same
                        // reminder cannot be offered again on this screen.
                        tvAddRemind.visibility = View.GONE
                    }
                })

            ).show(supportFragmentManager)
        } else {
            // On failure the button stays visible, so the user can try again.
            AppApplication.instance.generateCiDialog(
                getString(R.string.addSystemCalendarReminderFailed),
                getString(R.string.addSystemCalendarReminderFailedTip),
                getString(R.string.iKnow)
            ).show(supportFragmentManager)
        }
    }
}
