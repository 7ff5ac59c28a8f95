/*
 * Shows the details of one held online product and lets the user put reminders for its end dates
 * into the system calendar. The product name, short name and code come from the launching intent.
 * If all three are present, the page starts a pull-to-refresh that posts the account and product
 * code to the server. The response fills the header texts, the contract list and the state used
 * for reminders (end date, pay method, periods). About two seconds after each load, calendar
 * permission is requested. The result decides whether the "add reminder" button slides into view,
 * and adding a reminder can go on to one event per repayment period.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.HoldOnlineProductDetailContractsAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CalendarUtil
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.util.Calendar
import java.util.Date

class HoldOnlineProductDetailActivity : BaseActivity() {

    /**
     * Tracks whether tvAddRemind is slid out by -85dp, so the show and hide animations only run
     * when the state actually changes.
     */
    private var isShowingReminder: Boolean = false
    /**
     * Set by updateViews from "endDate". It stays null before the first successful load or when
     * that string does not parse, and then the reminder button and the permission check do nothing
     * useful.
     */
    internal var productEndDate: Date? = null  // 合同终止日期
    /**
     * Both calendar permissions are requested together and checked together again after returning
     * from the settings page.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
    /**
     * The rationale shows nothing to the user: it calls executor.execute() straight away, so the
     * permission request simply continues.
     */
    private val rationale by lazy {
        Rationale { context, _, executor -> executor.execute() }
    }
    /**
     * Filled from the response and formatted into the "go on adding" dialog text.
     */
    internal var payMethod: String = ""
    /**
     * Periods from the last response. More than one entry makes the reminder flow offer per-period
     * reminders, and each entry's "end" string is parsed in goOnAddReminderForPeriods.
     */
    internal var periods: JsonArray = JsonArray()

    // 前一个页面传的参数
    private var productName: String = ""
    private var productCode: String = ""
    private var productShortName: String = ""

    /**
     * Created with an empty array. Its data is replaced as a whole in updateViews on every
     * successful load.
     */
    private val dataAdapter by lazy {
        HoldOnlineProductDetailContractsAdapter(this, this, JsonArray())
    }

    /**
     * initViews registers the refresh listener before initData starts refreshing, so the first
     * load goes through refresh().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hold_online_product_detail_activity)

        initTitle()
        initViews()
        initData()
    }

    /**
     * Only request code 1000 is handled. It is the code passed to permissionSetting in
     * onPermissionDenied, and the result code is ignored because the permission state is read
     * again directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 从系统权限设置页返回后重新检查日历权限
            1000 -> {
                if (AndPermission.hasPermission(this, permissions.toList())) {
                    onPermissionGranted()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.holdProductDetail)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
    }

    private fun initViews() {
        findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        // Both scroll directions are disabled, so the contract list never scrolls on its own and
        // only moves with its surrounding layout.
        val layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
            override fun canScrollHorizontally(): Boolean = false
        }
        findViewById<SharpRecyclerView>(R.id.srvContracts).layoutManager = layoutManager
        findViewById<SharpRecyclerView>(R.id.srvContracts).adapter = dataAdapter
        findViewById<TextView>(R.id.tvSeeProduct).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // All three intent values must be non-empty before the product page is opened;
            // otherwise only a toast is shown.
            if (productName.isNotEmpty() && productCode.isNotEmpty() && productShortName.isNotEmpty()) {
                AppApplication.getInstance().openProductDetailPage(this@HoldOnlineProductDetailActivity, productName, productShortName, productCode)
            } else {
                R.string.pageArgumentsError.toast(this@HoldOnlineProductDetailActivity)
            }
        }
        findViewById<TextView>(R.id.tvAddRemind).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                // A null end date means there was no successful load or the date did not parse, so
                // no event can be placed.
                if (productEndDate != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = productEndDate ?: Date()
                    // The reminder is fixed at 17:00:00 on the end date, so an end time of
                    // 09:30:00 becomes 17:00:00 on the same day.
                    calendar.set(Calendar.HOUR_OF_DAY, 17)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    // Gets the event time as epoch milliseconds from the calendar. The Boolean
                    // result picks between the success and failure dialogs.
                    if (CalendarUtil.addSystemCalendarEvent(this@HoldOnlineProductDetailActivity, getString(R.string.remindTitle), getString(R.string.remindDesc), calendar.time.time)) {
                        // With more than one period, the dialog offers to add reminders for the
                        // rest. Confirming hides the button and runs goOnAddReminderForPeriods
                        // after a 0.66 delay. Cancelling hides it and shows a warning snackbar
                        // instead.
                        if (periods.size() > 1) {
                            val dialog = AppApplication.getInstance().generateCiDialog(
                                    String.format(getString(R.string.addSystemCalendarReminderSuccessGoOnAdd), payMethod),
                                    getString(R.string.addSystemCalendarReminderSuccessTip),
                                    getString(R.string.goOn), getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                                override fun onConfirmButton() {
                                    hideAddReminder()
                                    CommonUtil.delay(0.66f) {
                                        goOnAddReminderForPeriods()
                                    }
                                }

                                override fun onCancelButton() {
                                    super.onCancelButton()
                                    hideAddReminder()
                                    Snacky.builder().setView(findViewById(R.id.srlMain)).setText(R.string.youCanAddSystemCalendarReminderInPayBackCalendar)
                                            .warning().show()
                                }
                            })
                            dialog.show(supportFragmentManager)
                        } else {
                            val dialog = AppApplication.getInstance().generateCiDialog(
                                    getString(R.string.addSystemCalendarReminderSuccess),
                                    getString(R.string.addSystemCalendarReminderSuccessTip), getString(R.string.iKnow),
                                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                                override fun onConfirmButton() {
                                    hideAddReminder()
                                }
                            })
                            dialog.show(supportFragmentManager)
                        }
                    } else {
                        // On failure the dialog has no listener, so the add button stays in view.
                        val dialog = AppApplication.getInstance().generateCiDialog(getString(R.string.addSystemCalendarReminderFailed),
                                getString(R.string.addSystemCalendarReminderFailedTip), getString(R.string.iKnow))
                        dialog.show(supportFragmentManager)
                    }
                } else {
                    R.string.productEndDateIsWrong.toast(this@HoldOnlineProductDetailActivity)
                }
            }
        })
    }

    /**
     * A missing extra becomes an empty string. If any of the three is empty, the page shows a
     * toast and finishes without loading.
     */
    private fun initData() {
        productName = intent.getStringExtra("productName") ?: ""
        productCode = intent.getStringExtra("productCode") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        if (productName.isNotEmpty() && productCode.isNotEmpty() && productShortName.isNotEmpty()) {
            findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
        } else {
            R.string.pageInitArgumentsError.toast(this@HoldOnlineProductDetailActivity)
            finish()
        }
    }

    private fun refresh() {
        // checkUserUndoneSteps returns a nullable Boolean. Both null and false close the page
        // here. The last argument is false, unlike the true used in onContractItemClickHandler.
        val userCode = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false) ?: run {
            finish()
            return
        }
        if (!userCode) {
            finish()
            return
        }
        // userInfo is asserted non-null once the check above has passed.
        with(AppApplication.getInstance().userInfo!!) {
            val params = JsonObject().apply {
                addProperty("account", account)
                addProperty("productCode", this@HoldOnlineProductDetailActivity.productCode)
            }
            // Only the first element of the response data is used. endRefresh receives true on
            // success and false on a server error or network error, so the refresh indicator
            // always ends.
            WebRequest.post(params.toString(), "cr/getHoldOnlineProductDetail",
                    onSuccess = { data ->
                        updateViews(data[0].jsonObjectValue())
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                    }, onError = { _, _ ->
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }, onNetError = {
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            })
        }
    }

    /**
     * attrName supplies the texts of the info rows, while top-level fields supply the main values.
     */
    private fun updateViews(data: JsonObject) {
        data["attrName"].jsonObjectValue().let {
            findViewById<TextView>(R.id.tvProductName)?.text = it.stringValue("productName")
            findViewById<TextView>(R.id.tvProductEndInfo)?.text = it.stringValue("endValue")
            // leftPeriod is inserted through a format string that holds a line break.
            findViewById<TextView>(R.id.tvLeftDaysInfo)?.text = String.format(getString(R.string.dayWithBrFormatStr), it.stringValue("leftPeriod"))
            findViewById<TextView>(R.id.tvExpectIncomeInfo)?.text = String.format(getString(R.string.moneyWithBrFormatStr, it.stringValue("expectIncome")))
            findViewById<TextView>(R.id.tvHoldAmountInfo)?.text = String.format(getString(R.string.moneyWithBrFormatStr, it.stringValue("holdAmount")))
            findViewById<TextView>(R.id.tvContractAmountInfo)?.text = String.format(getString(R.string.moneyWithBrFormatStr, it.stringValue("contractAmount")))
        }
        // These three fields are kept for the reminder flow, so each refresh overwrites what the
        // reminder buttons and dialogs use.
        payMethod = data.stringValue("payMethod")
        periods = data.jsonArrayValue("periods")
        // The parse may yield null, which leaves productEndDate null and disables the reminder
        // paths above.
        productEndDate = data.stringValue("endDate").toDateObj("yyyy-MM-dd HH:mm:ss")
        // tvProductName was set from attrName a few lines earlier; this later assignment is what
        // stays on screen.
        findViewById<TextView>(R.id.tvProductName)?.text = data.stringValue("productShortName")
        findViewById<TextView>(R.id.tvProductEnd)?.text = productEndDate.toDateStr("yyyy-MM-dd")
        findViewById<TextView>(R.id.tvLeftDays)?.text = data.intValue("leftDay").toString()
        findViewById<TextView>(R.id.tvExpectIncome)?.text = NumberUtil.format(data.stringValue("expectIncome"))
        findViewById<TextView>(R.id.tvHoldAmount)?.text = NumberUtil.format(data.stringValue("totalContractTradeNum"))
        findViewById<TextView>(R.id.tvContractAmount)?.text = NumberUtil.format(data.stringValue("totalContractTradeAmount"))
        // A header entry with itemType 0 is placed first, then the contracts: three contracts give
        // four adapter rows.
        dataAdapter.data = JsonArray().also {
            JsonObject().run {
                addProperty("itemType", 0)
                it.add(this)
            }
            it.addAll(data.jsonArrayValue("contracts"))
        }
        dataAdapter.notifyDataSetChanged()
        // The request waits until the data has loaded, so productEndDate is already set when
        // onPermissionGranted checks for existing events. It runs again after every successful
        // refresh.
        CommonUtil.delay(2.0f) {
            requestCalendarPermission()
        }
    }

    private fun requestCalendarPermission() {
        // Skipped entirely once the user has used the cancel button of the denial dialog, which
        // calls refuseConferCalendarLimits.
        if (AppApplication.getInstance().preference.canRemindConferCalendarLimits()) {
            com.zalvoto.zqfaeandroid.component.permission.AndPermission.with(this)
                    .permission(permissions)
                    .rationale(rationale)
                    .onGranted {
                        onPermissionGranted()
                    }
                    .onDenied {
                        onPermissionDenied()
                    }
                    .start()
        }
    }

    private fun onPermissionGranted() {
        productEndDate?.also {
            // A null result from the existence check is treated as "already exists" through ?:
            // true, which hides the button. The button is shown only when the check returns false.
            if (CalendarUtil.systemCalendarEventsAlreadyExist(this, getString(R.string.remindTitle), it) ?: true) {
                hideAddReminder()
            } else {
                showAddReminder()
            }
        }
    }

    /**
     * Hides the button, then offers the system settings page (handled in onActivityResult with
     * code 1000) or records the refusal on cancel.
     */
    private fun onPermissionDenied() {
        hideAddReminder()
        // 显示用户拒绝授权时的系统提示框
        val dialog = AppApplication.getInstance().generateCiDialog(getString(R.string.canNotAccessCalendar),
                getString(R.string.accessSystemCalendar), getString(R.string.toSet), getString(R.string.days30DontRemindCalendarLimits),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
            override fun onConfirmButton() {
                com.zalvoto.zqfaeandroid.component.permission.AndPermission.permissionSetting(this@HoldOnlineProductDetailActivity).execute(1000)
            }

            override fun onCancelButton() {
                super.onCancelButton()
                AppApplication.getInstance().preference.refuseConferCalendarLimits()
            }
        })
        dialog.show(supportFragmentManager)
    }

    private fun showAddReminder() {
        if (!isShowingReminder) {
            isShowingReminder = true
            // Slides the button from 0 to -85dp over 680 ms with an overshoot, so it briefly
            // passes the end position before settling.
            ValueAnimator.ofFloat(0f, ScreenUtil.dp2px(this, -85.0f)).also {
                it.duration = 680L
                it.interpolator = OvershootInterpolator(1.6f)
                it.addUpdateListener {
                    findViewById<TextView>(R.id.tvAddRemind).translationX = (it.animatedValue as Float)
                }
            }.start()
        }
    }

    internal fun hideAddReminder() {
        if (isShowingReminder) {
            isShowingReminder = false
            // Reverses the slide back to 0 over 600 ms, decelerating, from the same -85dp offset.
            ValueAnimator.ofFloat(ScreenUtil.dp2px(this, -85.0f), 0f).also {
                it.duration = 600L
                it.interpolator = DecelerateInterpolator()
                it.addUpdateListener {
                    findViewById<TextView>(R.id.tvAddRemind).translationX = (it.animatedValue as Float)
                }
            }.start()
        }
    }

    internal fun goOnAddReminderForPeriods() {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 17)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        // Period end strings are parsed with toDateObj's default pattern, unlike the explicit
        // pattern used for endDate.
        periods.map { it.jsonObjectValue().stringValue("end").toDateObj() }.forEach {
            if (it != null) {
                // Only an explicit true skips a period here. A null result counts as "not
                // existing" and an event is added, the opposite of onPermissionGranted.
                if (CalendarUtil.systemCalendarEventsAlreadyExist(this@HoldOnlineProductDetailActivity, getString(R.string.remindTitle), it) == true) {
                    // 已经有了，什么都不要做
                    return@forEach
                }
                // Each event is set to 17:00:00 on that period's end date, the same time as the
                // first reminder.
                calendar.time = it
                calendar.set(Calendar.HOUR_OF_DAY, 17)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                val success = CalendarUtil.addSystemCalendarEvent(this@HoldOnlineProductDetailActivity, getString(R.string.remindTitle), getString(R.string.remindDesc), calendar.time.time)
                if (success) {
                    return@forEach
                }
            }
            // Reached for a null date or a failed insert, and it leaves the whole function. With
            // periods a, b and c, a failure on b leaves c unprocessed and no success snackbar is
            // shown.
            return
        }
        // Shown only when every period was skipped as existing or added successfully.
        Snacky.builder().setView(findViewById(R.id.srlMain)).setText(R.string.addMoreReminderSuccess).success().show()
    }

    fun onContractItemClickHandler(productName: String, productShortName: String, productCode: String, contractCode: String) {
        // A null check result opens the login flow, and false just returns, leaving the user on
        // this page.
        val passed = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true) ?: run {
            AppApplication.getInstance().openLoginFlow(this)
            return
        }
        if (!passed) {
            return
        }
        // Starts ContractDetailActivity only when all four values are non-empty and passes them
        // under the same extra keys; otherwise a toast is shown.
        if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty() && contractCode.isNotEmpty()) {
            startActivity(Intent(this, ContractDetailActivity::class.java).also {
                it.putExtra("productName", productName)
                it.putExtra("productShortName", productShortName)
                it.putExtra("productCode", productCode)
                it.putExtra("contractCode", contractCode)
            })
        } else {
            R.string.itemArgumentsError.toast(this)
        }
    }
}
