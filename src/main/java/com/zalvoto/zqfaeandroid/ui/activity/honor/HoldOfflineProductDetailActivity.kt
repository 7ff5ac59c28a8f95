/*
 * Shows the detail of one held offline product and helps the user add system calendar reminders
 * for its end date and payment periods. onCreate builds the title bar, then the views and
 * listeners, and only then reads the intent; initData asks srlMain to start refreshing, and the
 * refresh listener from initViews runs refresh(), which posts the product code and account.
 * updateViews fills the text views and the contract list, and stores productEndDate, payMethod and
 * periods for the reminder button. Two seconds after each successful load it asks for calendar
 * permission, and the result decides whether tvAddRemind slides into view. isShowingReminder is
 * shared by the show and hide animations so each runs only on a real change of state.
 */
package com.zalvoto.zqfaeandroid.ui.activity.honor

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.HoldOfflineProductDetailContractsAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.permission.RequestExecutor
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseActivity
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

class HoldOfflineProductDetailActivity: HonorBaseActivity() {
    /**
     * Set by updateViews from the "endDate" field and null until then, or when that text does not
     * parse; the reminder button toasts an error and the granted path does nothing while it is
     * null.
     */
    internal var productEndDate: Date? = null
    /**
     * Both calendar permissions are requested together, and onActivityResult treats the user as
     * granted only if both are held.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
    /**
     * Shows no explanation to the user; it immediately continues the pending request.
     */
    private val rationale by lazy {
        object : Rationale {
            override fun showRationale(context: Context?, permissions: MutableList<String>?, executor: RequestExecutor?) {
                executor?.execute()
            }

        }
    }
    /**
     * Filled from the response and formatted into the "continue adding" dialog title after the
     * first reminder succeeds.
     */
    internal var payMethod = ""
    /**
     * Period objects from the response, each with an "end" date; more than one entry makes the
     * reminder button offer to add a reminder for every period.
     */
    internal var periods = JsonArray()
    private var productName = ""
    private var productCode = ""
    private var productShortName = ""
    /**
     * Starts with an empty array; updateViews replaces its data after each load.
     */
    private val dataAdapter by lazy {
        HoldOfflineProductDetailContractsAdapter(this,this, JsonArray())
    }
    /**
     * True while tvAddRemind is slid in; checking it keeps repeated show or hide calls from
     * restarting the animation.
     */
    private var isShowingReminder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hold_offline_product_detail_activity)
        // Views and the refresh listener must exist before initData, because initData can start a
        // refresh straight away.
        this.initTitle()
        this.initViews()
        this.initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1000: returning from the permission settings page
        if (requestCode == 1000) {
            // Permission is read again here because the user may have changed it on the settings
            // page opened by onPermissionDenied.
            if (AndPermission.hasPermission(this, permissions.toList())) {
                this.onPermissionGranted()
            } else {
                this.onPermissionDenied()
            }
        }

    }

    private fun initTitle() {
        val tbTitle = this.findViewById<Toolbar>(R.id.tbTitle)
        this.setTitleBarAppearancee(tbTitle)
        val tvTitle = this.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = this.getString(R.string.holdProductDetail)
        val itvLeft = this.findViewById<IconTextView>(R.id.itvLeft)
        itvLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    private fun initViews() {
        val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
        if (srlMain != null) {
            srlMain.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener(){
                override fun refreshing(head: View, content: View) {
                    this@HoldOfflineProductDetailActivity.refresh()
                }
            })
        }
        // The list never scrolls by itself in either direction, so it only moves with the layout
        // that contains it.
        val layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        val srvContracts = this.findViewById<SharpRecyclerView>(R.id.srvContracts)
        srvContracts.layoutManager = layoutManager
        srvContracts.adapter = this.dataAdapter
        val tvSeeProduct = this.findViewById<TextView>(R.id.tvSeeProduct)
        tvSeeProduct.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                // All three values come from the intent, and all three must be non-empty before
                // the offline product page can be opened.
                if (productName.isNotEmpty() && productCode.isNotEmpty() && productShortName.isNotEmpty()) {
                    AppApplication.getInstance().openOfflineProductDetailPage(this@HoldOfflineProductDetailActivity, productName, productShortName, productCode)
                } else {
                    R.string.pageArgumentsError.toast(this@HoldOfflineProductDetailActivity)
                }
            }
        })
        val tvAddRemind = this.findViewById<TextView>(R.id.tvAddRemind)
        tvAddRemind.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                // The property is copied to a local value so the null check holds for the rest of
                // the handler.
                val productEnd = productEndDate
                if (productEnd != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = productEnd
                    // The event is always placed at 17:00:00 on the end date, whatever time of day
                    // endDate carried, e.g. an end of 09:30:15 becomes 17:00:00 on the same day.
                    calendar.set(Calendar.HOUR_OF_DAY, 17)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    val success = CalendarUtil.addSystemCalendarEvent(this@HoldOfflineProductDetailActivity, this@HoldOfflineProductDetailActivity.getString(R.string.remindTitle), this@HoldOfflineProductDetailActivity.getString(R.string.remindDesc), calendar.time.time)
                    if (success) {
                        // With several periods, the success dialog offers to continue with the
                        // other period ends; with one or none it only confirms.
                        if (periods.size() > 1) {
                            AppApplication.getInstance().generateCiDialog(String.format(this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderSuccessGoOnAdd), payMethod),
                                    this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderSuccessTip),
                                    this@HoldOfflineProductDetailActivity.getString(R.string.goOn),
                                    this@HoldOfflineProductDetailActivity.getString(R.string.cancel),
                                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                                        override fun onConfirmButton() {
                                            // The button slides away first, and the period
                                            // reminders are added after a short delay.
                                            this@HoldOfflineProductDetailActivity.hideAddReminder()
                                            CommonUtil.delay(0.66f) {
                                                this@HoldOfflineProductDetailActivity.goOnAddReminderForPeriods()
                                            }
                                        }

                                        override fun onCancelButton() {
                                            super.onCancelButton()
                                            this@HoldOfflineProductDetailActivity.hideAddReminder()
                                            // Declining only shows a warning snackbar pointing the
                                            // user to the pay-back calendar; no period reminders
                                            // are added.
                                            Snacky.builder().setView(this@HoldOfflineProductDetailActivity.findViewById<SlideDataLayout>(R.id.srlMain)).setText(R.string.youCanAddSystemCalendarReminderInPayBackCalendar).warning().show()
                                        }
                                    }
                            ).show(this@HoldOfflineProductDetailActivity.supportFragmentManager)
                        } else {
                            AppApplication.getInstance().generateCiDialog(this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderSuccess),
                                    this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderSuccessTip),
                                    this@HoldOfflineProductDetailActivity.getString(R.string.iKnow),
                                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                                        override fun onConfirmButton() {
                                            this@HoldOfflineProductDetailActivity.hideAddReminder()
                                        }
                                    }
                            ).show(this@HoldOfflineProductDetailActivity.supportFragmentManager)
                        }
                    } else {
                        // On failure the dialog has a single button and the reminder button stays
                        // where it is.
                        AppApplication.getInstance().generateCiDialog(this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderFailed),
                                this@HoldOfflineProductDetailActivity.getString(R.string.addSystemCalendarReminderFailedTip),
                                this@HoldOfflineProductDetailActivity.getString(R.string.iKnow)
                        ).show(this@HoldOfflineProductDetailActivity.supportFragmentManager)
                    }
                } else {
                    R.string.productEndDateIsWrong.toast(this@HoldOfflineProductDetailActivity)
                }

            }
        })
    }

    private fun initData() {
        // Missing extras become empty strings, so a missing value and an empty value both fail the
        // check below.
        this.productName = this.intent.getStringExtra("productName") ?: ""
        this.productCode = this.intent.getStringExtra("productCode") ?: ""
        this.productShortName = this.intent.getStringExtra("productShortName") ?: ""
        if (productName.isNotEmpty() && productCode.isNotEmpty() && productShortName.isNotEmpty()) {
            val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
            if (srlMain != null) {
                srlMain.codeBeginRefreshing()
            }
        } else {
            // Without all three arguments the page cannot load, so it shows a toast and closes.
            R.string.pageInitArgumentsError.toast(this)
            this.finish()
        }

    }

    /**
     * Without a logged-in user the activity closes instead of sending the request.
     */
    private fun refresh() {
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            this.finish()
        } else {
            // onSuccess treats the first array element as the detail object; every outcome ends
            // the refresh, passing true only on success.
            WebRequest.post("{'account' : '${userInfo.account}', 'productCode' : '${this.productCode}'}", "cr/getHoldOfflineProductDetail", onSuccess = { array ->
                this.updateViews(array[0].jsonObjectValue())
                val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
                srlMain?.endRefresh(true)
            }, onError = { _, _ ->
                val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
                srlMain?.endRefresh(false)
            }, onNetError = { _ ->
                val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
                srlMain?.endRefresh(false)
            })
        }

    }

    private fun updateViews(data: JsonObject) {
        val attrName = data["attrName"].jsonObjectValue()
        // This text is overwritten further down by the response's productShortName.
        this.findViewById<TextView>(R.id.tvProductName)?.text = attrName.stringValue("productName")
        this.findViewById<TextView>(R.id.tvProductEndInfo)?.text = attrName.stringValue("endValue")
        this.findViewById<TextView>(R.id.tvLeftDaysInfo)?.text = String.format(this.getString(R.string.dayWithBrFormatStr), attrName.stringValue("leftPeriod"))
        this.findViewById<TextView>(R.id.tvExpectIncomeInfo)?.text = String.format(this.getString(R.string.moneyWithBrFormatStr, attrName.stringValue("expectIncome")))
        this.findViewById<TextView>(R.id.tvHoldAmountInfo)?.text = String.format(this.getString(R.string.moneyWithBrFormatStr, attrName.stringValue("holdAmount")))
        this.findViewById<TextView>(R.id.tvContractAmountInfo)?.text = String.format(this.getString(R.string.moneyWithBrFormatStr, attrName.stringValue("contractAmount")))
        this.payMethod = data.stringValue("payMethod")
        this.periods = data.jsonArrayValue("periods")

        // The end date is parsed with date and time, stored for the reminders, then shown below as
        // date only.
        this.productEndDate = data.stringValue("endDate").toDateObj("yyyy-MM-dd HH:mm:ss")
        this.findViewById<TextView>(R.id.tvProductName)?.text = data.stringValue("productShortName")
        this.findViewById<TextView>(R.id.tvProductEnd)?.text = productEndDate.toDateStr("yyyy-MM-dd")
        this.findViewById<TextView>(R.id.tvLeftDays)?.text = data.intValue("leftDay").toString()
        this.findViewById<TextView>(R.id.tvExpectIncome)?.text = NumberUtil.format(data.stringValue("expectIncome"))
        // The hold amount view shows totalContractTradeNum, formatted through NumberUtil.
        this.findViewById<TextView>(R.id.tvHoldAmount)?.text = NumberUtil.format(data.stringValue("totalContractTradeNum"))
        this.findViewById<TextView>(R.id.tvContractAmount)?.text = NumberUtil.format(data.stringValue("totalContractTradeAmount"))


        // A header row with itemType 0 goes first and the contracts follow, so three contracts
        // give the adapter four rows.
        val temp = JsonArray()
        val itemDesc = JsonObject()
        itemDesc.addProperty("itemType", 0)
        temp.add(itemDesc)
        temp.addAll(data.jsonArrayValue("contracts"))
        this.dataAdapter.data = temp
        this.dataAdapter.notifyDataSetChanged()
        // Runs after every successful load, so each pull-to-refresh repeats the permission and
        // existing-reminder check.
        CommonUtil.delay(2f) {
            this@HoldOfflineProductDetailActivity.requestCalendarPermission()
        }
    }

    private fun requestCalendarPermission() {
        // The request is made only while the stored preference allows it; cancelling the denial
        // dialog calls refuseConferCalendarLimits on that preference.
        if (AppApplication.getInstance().preference.canRemindConferCalendarLimits()) {
            AndPermission.with(this)
                    .permission(permissions)
                    .rationale(rationale)
                    .onGranted(object : com.zalvoto.zqfaeandroid.component.permission.Action {
                        override fun onAction(permissions: MutableList<String>?) {
                            this@HoldOfflineProductDetailActivity.onPermissionGranted()
                        }
                    })
                    .onDenied(object : com.zalvoto.zqfaeandroid.component.permission.Action {
                        override fun onAction(permissions: MutableList<String>?) {
                            this@HoldOfflineProductDetailActivity.onPermissionDenied()
                        }
                    })
                    .start()
        }
    }

    /**
     * With no parsed end date the button is left unchanged.
     */
    private fun onPermissionGranted() {
        val productEnd = this.productEndDate
        if (productEnd != null) {
            // an unknown result counts as already added
            if (CalendarUtil.systemCalendarEventsAlreadyExist(this, this.getString(R.string.remindTitle), productEnd) != false) {
                this.hideAddReminder()
            } else {
                this.showAddReminder()
            }
        }
    }

    /**
     * Hides the reminder button, then offers the system settings page with request code 1000,
     * handled in onActivityResult, or records the refusal through the preference on cancel.
     */
    private fun onPermissionDenied() {
        this.hideAddReminder()
        AppApplication.getInstance().generateCiDialog(this.getString(R.string.canNotAccessCalendar),
                this.getString(R.string.accessSystemCalendar),
                this.getString(R.string.toSet),
                this.getString(R.string.days30DontRemindCalendarLimits),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        AndPermission.permissionSetting(this@HoldOfflineProductDetailActivity).execute(1000)
                    }

                    override fun onCancelButton() {
                        super.onCancelButton()
                        AppApplication.getInstance().preference.refuseConferCalendarLimits()
                    }
                }
        ).show(this.supportFragmentManager)
    }

    /**
     * Slides tvAddRemind 85dp to the left (negative translationX) over 680 ms with an overshoot;
     * the flag is set before the animation starts.
     */
    private fun showAddReminder() {
        if (!this.isShowingReminder) {
            this.isShowingReminder = true
            ValueAnimator.ofFloat(0f, ScreenUtil.dp2px(this, -85f)).apply {
                this.duration = 680
                this.interpolator = OvershootInterpolator(1.6f)
                this.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        this@HoldOfflineProductDetailActivity.findViewById<TextView>(R.id.tvAddRemind).translationX = animation.animatedValue as Float
                    }
                })
            }.start()
        }
    }

    /**
     * Reverses showAddReminder over 600 ms, moving tvAddRemind back to translationX 0; it is also
     * called from the dialog listeners.
     */
    internal fun hideAddReminder() {
        if (this.isShowingReminder) {
            this.isShowingReminder = false
            ValueAnimator.ofFloat(ScreenUtil.dp2px(this, -85f), 0f).apply {
                this.duration = 600
                this.interpolator = DecelerateInterpolator()
                this.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        this@HoldOfflineProductDetailActivity.findViewById<TextView>(R.id.tvAddRemind).translationX = animation.animatedValue as Float
                    }
                })
            }.start()
        }
    }

    /**
     * Adds a 17:00:00 reminder for each period end that is not yet in the calendar, reading "end"
     * with toDateObj's default pattern. Unlike onPermissionGranted, only a result of true counts
     * as already present, so an unknown result leads to adding. The loop returns at the first
     * unparsable end or failed add, without the success snackbar; e.g. ends A (exists), B (new), C
     * (unparsable) add B, then stop silently. The 17:00 values set before the loop are replaced
     * for each period.
     */
    internal fun goOnAddReminderForPeriods() {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 17)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val array1 = this.periods.map {
            it.jsonObjectValue()
        }
        for (period in array1) {
            val end= period.stringValue("end").toDateObj()
            if (end != null) {
                if (CalendarUtil.systemCalendarEventsAlreadyExist(this, this.getString(R.string.remindTitle), end) == true) {
                    continue
                } else {
                    calendar.time = end
                    calendar.set(Calendar.HOUR_OF_DAY, 17)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    val rs = CalendarUtil.addSystemCalendarEvent(this, this.getString(R.string.remindTitle), this.getString(R.string.remindDesc), calendar.time.time)
                    if (!rs) {
                        return
                    }
                }
            } else {
                return
            }
        }
        Snacky.builder().setView(this.findViewById<SlideDataLayout>(R.id.srlMain)).setText(R.string.addMoreReminderSuccess).success().show()
    }

    /**
     * Opens the contract detail page for a tapped contract, sending a logged-out user to the login
     * flow instead; all four values must be non-empty or an error toast is shown.
     */
    fun onContractItemClickHandler(productName: String, productShortName: String, productCode: String, contractCode: String) {
        if (AppApplication.getInstance().userInfo == null) {
            AppApplication.getInstance().openLoginFlow(this)
        } else {
            if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty() && contractCode.isNotEmpty()) {
                val intent = Intent(this, OfflineContractDetailActivity::class.java)
                intent.putExtra("productName", productName)
                intent.putExtra("productShortName", productShortName)
                intent.putExtra("productCode", productCode)
                intent.putExtra("contractCode", contractCode)
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing contract detail activity to the front
                // and closes any activities above it, rather than stacking another one on top.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                this.startActivity(intent)
            } else {
                R.string.itemArgumentsError.toast(this)
            }
        }
    }
}
