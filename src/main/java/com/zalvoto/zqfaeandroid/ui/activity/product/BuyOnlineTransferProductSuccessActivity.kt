/*
 * Shows the confirmation screen after an online transfer product purchase and lets the user add
 * system calendar reminders at 17:00 on the product end date. onCreate wires the title bar and
 * click handlers, then initData reads four intent extras; if any is missing or malformed the page
 * toasts and closes, otherwise it refreshes the user's asset data and, after a delay, asks for
 * calendar permissions. A granted permission slides the add-reminder button in only when no event
 * with the reminder title exists on the end date, and a denial keeps it hidden and offers the
 * settings screen. Tapping the button adds one event; when more than one period is left, a
 * confirmation dialog can go on to add one event per remaining period end. isShowingReminder
 * records whether the button is slid out, so the show and hide animations each start only from the
 * matching position.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.Manifest
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CalendarUtil
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.buy_online_transfer_product_success_activity.*
import java.util.Calendar
import java.util.Date

class BuyOnlineTransferProductSuccessActivity : BaseActivity() {

    private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
    /**
     * The rationale ignores its context and permission arguments and calls execute() at once, so
     * the request goes ahead without any explanation being shown.
     */
    private val rationale by lazy {
        Rationale { context, permissions, executor ->
            executor.execute()
        }
    }

    /**
     * True while tvAddRemind sits translated 85dp to the left; showAddReminder and hideAddReminder
     * check it so neither animation runs twice in a row.
     */
    private var isShowingReminder = false

    /**
     * These four values are filled by initData from intent extras, and the page finishes if any of
     * them ends up null or empty.
     */
    var attrName: JsonObject? = null
    var leftPeriods: JsonArray? = null
    var productEndDate: Date? = null
    var payMethod: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buy_online_transfer_product_success_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.tip)

        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE

        itvLeft.setOnClickListener { finish() }
        itvRight.setOnClickListener { AppApplication.getInstance().callCustomerService() }
    }

    private fun initViews() {
        tvAddRemind.setOnClickListener {
            // Ignores rapid repeated taps so that a single tap cannot insert duplicate calendar
            // events.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            if (productEndDate != null) {
                val calendar = Calendar.getInstance()
                // productEndDate is a mutable property, so it cannot be smart-cast here; the elvis
                // fallback only satisfies the non-null type after the check above.
                calendar.time = productEndDate ?: Date()
                calendar.set(Calendar.HOUR_OF_DAY, 17)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)

                val title = getString(R.string.remindTitle)
                val desc = getString(R.string.remindDesc)
                // Returns true when the event was inserted; the branches below choose the
                // follow-up dialog from this result and the number of remaining periods.
                val key = CalendarUtil.addSystemCalendarEvent(this, title, desc, calendar.time.time)
                if (key) {
                    // A null leftPeriods counts as size 0. For example, with 3 periods left the
                    // user is offered to go on and add the other periods, while with 1 period a
                    // plain success dialog is shown.
                    if ((leftPeriods?.size() ?: 0) > 1) {
                        val dialog = AppApplication.getInstance().generateCiDialog(
                            String.format(getString(R.string.addSystemCalendarReminderSuccessGoOnAddForTransferProduct), payMethod),
                            getString(R.string.addSystemCalendarReminderSuccessTip),
                            getString(R.string.goOn),
                            getString(R.string.cancel),
                            listener = object : CenterInfoDialog.SimpleKeyListener() {

                                override fun onConfirmButton() {
                                    hideAddReminder()

                                    // goOnAddReminderForPeriods is passed to CommonUtil.delay
                                    // rather than called directly, so it runs after the button has
                                    // started sliding back.
                                    CommonUtil.delay(0.66f) {
                                        goOnAddReminderForPeriods()
                                    }
                                }

                                override fun onCancelButton() {
                                    super.onCancelButton()
                                    hideAddReminder()

                                    Snacky.builder().setView(btnIKnow)
                                        .setText(R.string.youCanAddSystemCalendarReminderInHoldProductDetailOrPayBackCalendar)
                                        .warning()
                                        .show()
                                }

                            }
                        )

                        dialog.show(supportFragmentManager)
                    } else {
                        val dialog = AppApplication.getInstance().generateCiDialog(
                            getString(R.string.addSystemCalendarReminderSuccess),
                            getString(R.string.addSystemCalendarReminderSuccessTip),
                            getString(R.string.iKnow),
                            listener = object : CenterInfoDialog.SimpleKeyListener() {

                                override fun onConfirmButton() {
                                    hideAddReminder()
                                }

                            }
                        )

                        dialog.show(supportFragmentManager)
                    }
                } else {
                    // On failure the button is not hidden, so the user can tap it again to retry.
                    val dialog = AppApplication.getInstance().generateCiDialog(
                        getString(R.string.addSystemCalendarReminderFailed),
                        getString(R.string.addSystemCalendarReminderFailedTip),
                        getString(R.string.iKnow)
                    )

                    dialog.show(supportFragmentManager)
                }
            } else {
                R.string.productEndDateIsWrong.toast(this)
            }

        }

        btnIKnow.setOnClickListener {
            // Result code 1001 lets the calling screen know the user closed this page with the
            // acknowledge button.
            setResult(1001)
            finish()
        }
    }

    private fun initData() {
        // A missing extra or JSON of the wrong shape makes parsing or the asJsonObject cast throw,
        // and any exception becomes null.
        attrName = try {
            JsonParser().parse(intent.getStringExtra("attrName")).asJsonObject
        } catch (e: Exception) {
            null
        }

        leftPeriods = try {
            JsonParser().parse(intent.getStringExtra("leftPeriods")).asJsonArray
        } catch (e: Exception) {
            null
        }

        productEndDate = try {
            // The explicit throw turns a missing extra or a date string that toDateObj cannot
            // parse into the same null result as a parse exception.
            intent.getStringExtra("productEndTime")?.toDateObj() ?: throw NullPointerException()
        } catch (e: Exception) {
            null
        }

        payMethod = intent.getStringExtra("payMethod") ?: ""

        // All four extras are required; the checks after this line assume they are present.
        if (null == attrName || null == leftPeriods || null == productEndDate || payMethod.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        refreshUserAssetData()

        // The permission request is postponed so that it does not appear the moment the success
        // page opens.
        CommonUtil.delay(2.2f) {
            requestCalendarPermission()
        }
    }

    private fun requestCalendarPermission() {
        // A stored preference can suppress the whole request; onPermissionDenied's cancel button
        // writes to the same preference object.
        if (AppApplication.getInstance().preference.canRemindConferCalendarLimits()) {
            AndPermission.with(this)
                .permission(permissions)
                .rationale(rationale)
                .onGranted { onPermissionGranted() }
                .onDenied { onPermissionDenied() }
                .start()
        }
    }

    private fun onPermissionGranted() {
        productEndDate?.let {
            val title = getString(R.string.remindTitle)
            // A null answer, meaning the lookup could not decide, is treated as already existing,
            // so the button stays hidden instead of risking a duplicate reminder.
            if (CalendarUtil.systemCalendarEventsAlreadyExist(this, title, it) ?: true) {
                hideAddReminder()
            } else {
                showAddReminder()
            }
        }
    }

    private fun onPermissionDenied() {
        hideAddReminder()

        val dialog = AppApplication.getInstance().generateCiDialog(
            getString(R.string.canNotAccessCalendar),
            getString(R.string.accessSystemCalendar),
            getString(R.string.toSet),
            getString(R.string.days30DontRemindCalendarLimits),
            listener = object : CenterInfoDialog.SimpleKeyListener() {

                override fun onConfirmButton() {
                    // Opens the app's permission settings with request code 1000.
                    AndPermission.permissionSetting(this@BuyOnlineTransferProductSuccessActivity)
                        .execute(1000)
                }

                override fun onCancelButton() {
                    super.onCancelButton()
                    // Records the refusal in the preference object that requestCalendarPermission
                    // consults before it asks again.
                    AppApplication.getInstance().preference.refuseConferCalendarLimits()
                }

            }
        )

        dialog.show(supportFragmentManager)
    }

    private fun showAddReminder() {
        if (!isShowingReminder) {
            isShowingReminder = true

            // Slides the button from 0 to -85dp over 680ms; an overshoot tension of 1.6 makes it
            // pass the end slightly and settle back.
            val valueAnimator = ValueAnimator.ofFloat(0f, ScreenUtil.dp2px(this, -85f).toFloat())
            valueAnimator.duration = 680
            valueAnimator.interpolator = OvershootInterpolator(1.6f)

            valueAnimator.addUpdateListener {
                tvAddRemind.translationX = it.animatedValue as Float
            }

            valueAnimator.start()
        }
    }

    private fun hideAddReminder() {
        if (isShowingReminder) {
            isShowingReminder = false

            // Runs the reverse path, from -85dp back to 0, and decelerates without overshooting.
            val valueAnimator = ValueAnimator.ofFloat(ScreenUtil.dp2px(this, -85f).toFloat(), 0f)
            valueAnimator.duration = 600
            valueAnimator.interpolator = DecelerateInterpolator()

            valueAnimator.addUpdateListener {
                tvAddRemind.translationX = it.animatedValue as Float
            }

            valueAnimator.start()
        }
    }

    /**
     * Adds a 17:00 reminder for each remaining period's "end" date and shows a success snackbar
     * only when the loop finishes without returning early.
     */
    private fun goOnAddReminderForPeriods() {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 17)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        leftPeriods?.map {
            it.jsonObjectValue()
        }?.forEach { obj ->
            val date = obj.stringValue("end").toDateObj()
            if (null != date) {
                val title = getString(R.string.remindTitle)
                // Unlike onPermissionGranted, a null lookup result here counts as not existing, so
                // an event is attempted.
                if (CalendarUtil.systemCalendarEventsAlreadyExist(this, title, date) != true) {
                    calendar.time = date
                    calendar.set(Calendar.HOUR_OF_DAY, 17)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)

                    val title = getString(R.string.remindTitle)
                    val desc = getString(R.string.remindDesc)
                    val key = CalendarUtil.addSystemCalendarEvent(this, title, desc, calendar.time.time)
                    if (key) {
                        // return@forEach only moves on to the next period. An unparseable date or
                        // a failed insert reaches the plain return instead, which leaves the
                        // function. For example, with periods [ok, bad date, ok] only the first is
                        // added and no snackbar appears.
                        return@forEach
                    }
                } else {
                    // A reminder for this period already exists
                    return@forEach
                }
            }

            return
        }

        Snacky.builder()
            .setView(btnIKnow)
            .setText(R.string.addMoreReminderSuccess)
            .success()
            .show()
    }

    /**
     * Fetches the latest asset data for the logged-in user and stores it app-wide; without a user
     * the page closes.
     */
    private fun refreshUserAssetData() {
        val userInfo = AppApplication.getInstance().userInfo
        if (null == userInfo) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // The request body is built by string interpolation with single-quoted keys. On success
        // only the first element of the returned array is passed to updateAssetInfo.
        WebRequest.post(
            "{'account' : '${userInfo.account}', 'memberAccount' : '${userInfo.hsMemberAccount}'}",
            "uc/getUserAssetData",
            supportFragmentManager,
            btnIKnow,
            onSuccess = { data ->
                AppApplication.getInstance().updateAssetInfo(data[0].jsonObjectValue())
            }
        )
    }

}
