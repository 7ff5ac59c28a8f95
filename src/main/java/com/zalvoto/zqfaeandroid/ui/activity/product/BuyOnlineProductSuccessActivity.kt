/*
 * Shows the purchase-success screen for an online product and offers to add system calendar
 * reminders for the product's end date. onCreate wires the title bar and buttons, then reads the
 * intent extras into attrName, periods, productEndDate and payMethod; if any is missing or
 * unparseable, the screen closes. With valid data it refreshes the user's asset info and, after a
 * delay, asks for calendar permission. Once permission is granted, the reminder button slides in
 * only if no reminder exists yet at the end date. Tapping it adds a 17:00 event, and when periods
 * holds more than one entry it offers to add one reminder per period through
 * goOnAddReminderForPeriods.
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
import kotlinx.android.synthetic.main.buy_online_product_success_activity.*
import java.util.Calendar
import java.util.Date

class BuyOnlineProductSuccessActivity : BaseActivity() {

  /**
   * Tracks whether tvAddRemind is slid out; showAddReminder and hideAddReminder each act only from
   * the opposite state, so repeated calls never stack animations.
   */
  private var isShowingReminder = false

  var attrName: JsonObject? = null
  /**
   * Array of objects, each read for an "end" date string; more than one entry triggers the offer
   * to remind for every period.
   */
  var periods: JsonArray? = null
  var productEndDate: Date? = null
  /**
   * Inserted into the "go on adding" dialog text; an empty value counts as invalid in initData.
   */
  var payMethod = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.buy_online_product_success_activity)

    initTitle()
    initViews()
    initData()
  }

  // 初始化标题
  private fun initTitle() {
    tvTitle.text = getString(R.string.tip)
    itvRight.text = getString(R.string.iconCallCustomer)
    itvRight.visibility = View.VISIBLE
    itvLeft.setOnClickListener { finish() }
    itvRight.setOnClickListener { AppApplication.getInstance().callCustomerService() }
  }

  // 初始化控件
  private fun initViews() {
    tvAddRemind.setOnClickListener {
      // Skips the whole handler when CommonUtil.isFastDoubleClick() returns true.
      if (!CommonUtil.isFastDoubleClick()) {
        if (productEndDate != null) {
          val calendar = Calendar.getInstance()
          // Keeps the end date's day but moves the time to 17:00:00; an end date at 00:00 becomes
          // 17:00 on the same day, and milliseconds come from productEndDate.
          calendar.time = productEndDate ?: Date()
          calendar[Calendar.HOUR_OF_DAY] = 17
          calendar[Calendar.MINUTE] = 0
          calendar[Calendar.SECOND] = 0
          if (CalendarUtil.addSystemCalendarEvent(
                  this,
                  getString(R.string.remindTitle),
                  getString(R.string.remindDesc),
                  calendar.time.time
              )
          ) {
            // 添加成功
            // 判断是否需要继续添加提醒
            if ((periods?.size() ?: 0) > 1) {
              val tipDialog = AppApplication.getInstance().generateCiDialog(
                  String.format(getString(R.string.addSystemCalendarReminderSuccessGoOnAdd), payMethod),
                  getString(R.string.addSystemCalendarReminderSuccessTip),
                  getString(R.string.goOn),
                  getString(R.string.cancel),
                  listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                      hideAddReminder()
                      // Hides the button first, then adds the remaining reminders after
                      // CommonUtil.delay(0.66f).
                      CommonUtil.delay(0.66f) { goOnAddReminderForPeriods() }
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
              tipDialog.show(supportFragmentManager)
            } else {
              val tipDialog = AppApplication.getInstance().generateCiDialog(
                  getString(R.string.addSystemCalendarReminderSuccess),
                  getString(R.string.addSystemCalendarReminderSuccessTip),
                  getString(R.string.iKnow),
                  listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                      hideAddReminder()
                    }
                  }
              )
              tipDialog.show(supportFragmentManager)
            }
          } else {
            // 添加失败
            // 弹出提示框 提示用户添加提醒失败
            val tipDialog = AppApplication.getInstance().generateCiDialog(
                getString(R.string.addSystemCalendarReminderFailed),
                getString(R.string.addSystemCalendarReminderFailedTip),
                getString(R.string.iKnow)
            )
            tipDialog.show(supportFragmentManager)
          }
        } else {
          // 产品过期时间有问题，需要提示用户
          R.string.productEndDateIsWrong.toast(this)
        }
      }
    }
    btnIKnow.setOnClickListener { finish() }
  }

  // 初始化数据
  private fun initData() {
    attrName = try {
      // Any exception from parsing or from asJsonObject leaves attrName null, which the check
      // below rejects.
      JsonParser().parse(intent.getStringExtra("attrName")).asJsonObject
    } catch (ignored: Exception) {
      null
    }
    periods = try {
      JsonParser().parse(intent.getStringExtra("periods")).asJsonArray
    } catch (ignore: Exception) {
      null
    }
    productEndDate = try {
      (intent.getStringExtra("productEndTime")?.toDateObj() ?: throw NullPointerException())
    } catch (e: Exception) {
      null
    }
    payMethod = intent.getStringExtra("payMethod") ?: ""

    // All four values are required; if any one is absent, the page toasts and closes without a
    // request or permission prompt.
    if (attrName == null || periods == null || productEndDate == null || payMethod.isEmpty()) {
      R.string.pageInitArgumentsError.toast(this)
      finish()
    } else {
      tvBuySuccessTip.text =
          String.format(getString(R.string.findBuySuccessProduct), attrName?.stringValue("startValueShort") ?: getString(R.string.startValue))

      // 刷新用户资产信息
      refreshUserAssetData()

      // 申请读写系统日历权限
      CommonUtil.delay(2.2f) {
        requestCalendarPermission()
      }
    }
  }

  // 获取读写日历的权限
  private fun requestCalendarPermission() {
    // No request is made when the preference says not to remind; the denied dialog's cancel button
    // records that choice through refuseConferCalendarLimits.
    if (AppApplication.getInstance().preference.canRemindConferCalendarLimits()) {
      // 申请权限
      AndPermission.with(this).permission(permissions).rationale(rationale).onGranted { onPermissionGranted() }
          .onDenied { onPermissionDenied() }.start()
    }
  }

  // 获取到了读写日历的权限
  private fun onPermissionGranted() {
    if (productEndDate != null) {
      // Because of "!= false", a null result counts as existing, so the button shows only when the
      // check returns exactly false.
      if (CalendarUtil.systemCalendarEventsAlreadyExist(
              this,
              getString(R.string.remindTitle),
              productEndDate!!
          ) != false
      ) {
        hideAddReminder()
      } else {
        showAddReminder()
      }
    }
  }

  // 没有获取到读写日历的权限
  private fun onPermissionDenied() {

    // Without calendar access the button is slid back, since tapping it could not add an event.
    hideAddReminder()

    // 提示用户 应去设置里打开权限
    val noPermissionDialog =
        AppApplication.getInstance().generateCiDialog(getString(R.string.canNotAccessCalendar), getString(R.string.accessSystemCalendar),
            getString(R.string.toSet), getString(R.string.days30DontRemindCalendarLimits),
            listener = object : CenterInfoDialog.SimpleKeyListener() {
              override fun onConfirmButton() {
                // Opens the app's permission settings, using request code 1000.
                AndPermission.permissionSetting(this@BuyOnlineProductSuccessActivity).execute(1000)
              }

              override fun onCancelButton() {
                super.onCancelButton()
                AppApplication.getInstance().preference.refuseConferCalendarLimits()
              }
            })
    noPermissionDialog.show(supportFragmentManager)
  }

  // 显示提醒
  private fun showAddReminder() {
    if (!isShowingReminder) {
      isShowingReminder = true
    } else {
      return
    }
    // Moves tvAddRemind 85dp left of its layout position with an overshoot; hideAddReminder runs
    // the same distance back to 0.
    val animator = ValueAnimator.ofFloat(0f, ScreenUtil.dp2px(this, -85f))
    animator.duration = 680L
    animator.interpolator = OvershootInterpolator(1.6f)
    animator.addUpdateListener {
      tvAddRemind.translationX = it.animatedValue as Float
    }
    animator.start()
  }

  // 隐藏添加提醒控件
  internal fun hideAddReminder() {
    if (isShowingReminder) {
      isShowingReminder = false
    } else {
      return
    }
    val animator = ValueAnimator.ofFloat(ScreenUtil.dp2px(this, -85f), 0f)
    animator.duration = 600L
    animator.interpolator = DecelerateInterpolator()
    animator.addUpdateListener {
      tvAddRemind.translationX = it.animatedValue as Float
    }
    animator.start()
  }

  // 继续添加提醒日期的回调中
  internal fun goOnAddReminderForPeriods() {
    // These 17:00 fields on today's date are overwritten for each period below, because calendar
    // is reused.
    val calendar = Calendar.getInstance()
    calendar[Calendar.HOUR_OF_DAY] = 17
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    // Each period's end date gets its own 17:00 reminder unless one exists; an unparseable date or
    // a failed insert returns at once, skipping the success snackbar while keeping the reminders
    // added so far.
    periods?.map { it.jsonObjectValue() }?.forEach {
      val endTimeStr = it.stringValue("end")
      // This return leaves goOnAddReminderForPeriods entirely, not just the current period.
      val linkId = endTimeStr.toDateObj() ?: return
      // 判断是否已存在此提醒
      if (CalendarUtil.systemCalendarEventsAlreadyExist(this, getString(R.string.remindTitle), linkId) == true) {
        // 存在了 继续
      } else {
        // 不存在则添加
        calendar.time = linkId
        calendar[Calendar.HOUR_OF_DAY] = 17
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        if (CalendarUtil.addSystemCalendarEvent(
                this,
                getString(R.string.remindTitle),
                getString(R.string.remindDesc),
                calendar.time.time
            )
        ) {
          // continue
        } else {
          // 添加失败则返回
          return
        }
      }
    }
    Snacky.builder().setView(btnIKnow)
        .setText(R.string.addMoreReminderSuccess)
        .success()
        .show()
  }

  // 刷新用户资产信息
  private fun refreshUserAssetData() {
    val userInfo = AppApplication.getInstance().userInfo
    // Without a logged-in user the screen closes before any request is sent.
    if (userInfo == null) {
      R.string.pleaseLoginFirst.toast(this)
      finish()
      return
    }
    // Request body built as a single-quoted JSON string from the account and hsMemberAccount
    // fields.
    val param = "{'account' : '" + userInfo.account + "', 'memberAccount' : '" + userInfo.hsMemberAccount + "'}"
    WebRequest.post(param, "uc/getUserAssetData",
        supportFragmentManager, btnIKnow, onSuccess = { jsonArray: JsonArray ->
      AppApplication.getInstance().updateAssetInfo(jsonArray[0].jsonObjectValue())
    })
  }

  private val rationale: Rationale by lazy {
    // The rationale continues the request at once, without showing anything to the user.
    Rationale { _, _, executor ->
      executor.execute()
    }
  }

  /**
   * Read is needed for the existence checks and write for adding events, so both are requested
   * together.
   */
  private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
}
