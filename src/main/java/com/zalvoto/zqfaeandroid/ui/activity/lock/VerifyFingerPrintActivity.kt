/*
 * Shows a fingerprint check for the logged-in user and closes or redirects once it passes, with
 * its behaviour chosen by intent extras read in initData. FingerPrintUtil.verify drives the lazily
 * built listener, whose callbacks recolour the icon and tip, shake the tip, and decide what to do
 * on success. onResume and onPause start and cancel scanning, and isCancel makes the listener
 * ignore errors that arrive after a pause. After an error, countDown sets isCounting, which blocks
 * lifecycle verify and cancel until its 60-second countdown completes and restarts scanning.
 */
package com.zalvoto.zqfaeandroid.ui.activity.lock

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.FingerPrintListener
import com.zalvoto.zqfaeandroid.util.FingerPrintUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

import java.util.Locale
import java.util.concurrent.TimeUnit

import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import kotlinx.android.synthetic.main.verify_finger_print_activity.*

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/*
 * @Describe 指纹识别验证界面
 * @Remark   在识别的地方开始验证 FingerPrintUtil.verify(this, listener) 在不需要的地方停止 FingerPrintUtil.cancel()
 */
class VerifyFingerPrintActivity: BaseActivity() {

    // region 变量 Variables

    /** 上次按返回键的时间，用于再按一次退出 */
    private var exitTime: Long = 0

    /** 验证成功提示 */
    private var successTips = ""

    /** 验证成功后是否启动设置手势页面 */
    private var startSetGesturePage = false

    /** 验证成功后是否关闭指纹识别 */
    private var isCloseFingerPrint = false

    /** 提示信息晃动动画 */
    private lateinit var shake: Animation

    /** 是否能返回并关闭页面 */
    private var canBackClose = true

    /** 是否正在倒计时  */
    private var isCounting = false

    /** 是否取消指纹识别  */
    private var isCancel = false

    /** 倒计时订阅 */
    private var countDownSubscription: Subscription? = null

    /** 指纹识别监听器  */
    private val listener: FingerPrintListener by lazy {
        // One listener instance is built once and reused by every verify call, from onResume and
        // from the countdown's completion.
        object : FingerPrintListener {
            override fun onStart() {
                // 将指纹图标颜色设置为正常色,提示信息文字颜色设置为正常色，提示信息变为 请触摸指纹识别器
                itvFingerPrint.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.textColorLight))
                tvTip.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.textColorNormal))
                tvTip.setText(R.string.pleasePutFingerOn)
            }

            /**
             * Returns early once onPause has set isCancel, so errors reported after scanning is
             * cancelled leave the screen unchanged. Otherwise it shows the error colours and
             * starts countDown, which also supplies the tip text.
             */
            override fun onError(errMsgId: Int, errString: String) {
                if (isCancel) {
                    return
                }
                // 将指纹图标颜色、提示信息文字颜色设置为错误色,并播放提示信息晃动动画
                itvFingerPrint.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshNegative))
                tvTip.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshNegative))
                tvTip.startAnimation(shake)
                // 倒计时
                countDown()
            }

            /**
             * A rejected finger only marks the tip red and shakes it. It starts no countdown and
             * does not restart scanning here.
             */
            override fun onFailed() {
                if (isCancel) {
                    return
                }
                // 将指纹图标颜色、提示信息文字颜色设置为错误色, 提示信息使用错误指纹或指纹无效,并播放提示信息晃动动画
                itvFingerPrint.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshNegative))
                tvTip.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshNegative))
                tvTip.setText(R.string.wrongOrInvalidFingerPrint)
                tvTip.startAnimation(shake)
            }

            override fun onSuccess(result: FingerprintManagerCompat.AuthenticationResult) {
                itvFingerPrint.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshPositive))
                tvTip.setTextColor(ContextCompat.getColor(this@VerifyFingerPrintActivity, R.color.refreshPositive))
                tvTip.setText(R.string.fingerPrintVerifySuccess)
                // A pass with no logged-in user shows a toast and closes without changing any
                // preference.
                val userInfo = AppApplication.getInstance().userInfo
                if (userInfo == null) {
                    R.string.pleaseLoginFirst.toast(this@VerifyFingerPrintActivity)
                    finish()
                    return
                }
                if (successTips.isNotEmpty()) {
                    successTips.toast(this@VerifyFingerPrintActivity)
                }
                // When the page was opened to turn fingerprint off, the account's fingerprint flag
                // is cleared. If startSetGesturePage is also set, SetGestureActivity is opened
                // with its own success message.
                if (isCloseFingerPrint) {
                    // 取消用户指纹识别
                    AppApplication.getInstance().preference.setUseFingerPrint(false, userInfo.account)
                    // 设置手势
                    if(startSetGesturePage){
                        val intent = Intent(this@VerifyFingerPrintActivity, SetGestureActivity::class.java)
                        intent.putExtra("successTips", getString(R.string.setGestureSuccess))
                        startActivityForResult(intent, 2000)
                    }
                    // 延迟返回
                    CommonUtil.delay(0.36f) {
                        finish()
                    }
                    return
                }
                // A normal pass closes at once with the scale-out transition.
                finish()
                overridePendingTransition(R.anim.activity_scale_slient, R.anim.activity_scale_out)
            }

            override fun onHelp(helpMsgId: Int, helpString: String) {
            }
        }
    }

    // endregion

    // region 系统回调 System Callback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verify_finger_print_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * When canBackClose is true, every key goes straight to the default handling. Otherwise a back
     * press needs a second press within 2000 ms to exit the whole app.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (canBackClose) {   // 可直接返回上级页则直接执行父类操作
            return super.onKeyUp(keyCode, event)
        }
        // 再按一次退出且不可返回并关闭时
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !canBackClose) {
            // Example: with exitTime at 0, a press at 10000 ms gives 10000 > 2000, so it shows the
            // toast, stores 10000 and consumes the key. A press at 11500 gives 1500, so it exits.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                R.string.pressBackAgain2Exit.toast(this)   // 再按一次返回键退出
                exitTime = System.currentTimeMillis()
                return true
            } else {
                // After exit() the event still falls through to the default handling below.
                AppApplication.getInstance().exit()
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag lets the listener react to errors again for the scan about to start.
        isCancel = false  // 还原
        if (isCounting) {  // 如果有正在倒计时，则先等待倒计时结束后再处理下一次扫描
            return
        }
        // Starts the scan only when no countdown is running; otherwise the countdown's onCompleted
        // starts it.
        FingerPrintUtil.verify(this, listener)
    }

    override fun onPause() {
        super.onPause()
        // Set before cancelling so any error the cancel produces is ignored by the listener.
        isCancel = true
        if (isCounting) {  // 如果有正在倒计时，则先等待倒计时结束后再处理下一次扫描
            return
        }
        FingerPrintUtil.cancel()
    }

    override fun onDestroy() {
        // Stops the countdown so its callbacks no longer touch the views or restart scanning after
        // the page is destroyed.
        countDownSubscription?.unsubscribe()
        countDownSubscription = null
        super.onDestroy()
    }

    // endregion

    // region 私有方法 Private Method

    private fun initTitle() {
        tvTitle.text = getString(R.string.verifyFingerPrint)
        itvLeft.setOnClickListener {
            this.finish()
        }
    }

    /** 初始化视图 */
    private fun initViews() {
        shake = AnimationUtils.loadAnimation(this, R.anim.control_shake)
    }

    /** 初始化数据 */
    private fun initData() {
        // Extras are read before the login check. Missing extras leave no success toast, no
        // gesture page, no fingerprint close, and back enabled.
        successTips = intent.getStringExtra("successTips") ?: ""
        startSetGesturePage = intent.getBooleanExtra("startSetGesturePage", false)
        isCloseFingerPrint = intent.getBooleanExtra("isCloseFingerPrint", false)
        canBackClose = intent.getBooleanExtra("canBackClose", true)

        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // The title bar stays in the layout but is hidden when back is not allowed.
        tbTitle.visibility = if (canBackClose) View.VISIBLE else View.INVISIBLE
        AppApplication.getInstance().setUserHeader(sdvHead, false)
        tvSwitchCurrentUser.visibility = if (isCloseFingerPrint) View.INVISIBLE else View.VISIBLE

        // Only a device whose support result has "isSuccess" equal to true gets the switch-user
        // action. Any other result shows a toast and closes the page.
        if (FingerPrintUtil.supportDevice(this)["isSuccess"] == true) {
            tvSwitchCurrentUser.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                // Switching user clears this account's fingerprint flag and the current user,
                // opens the main activity, and then closes this page after a delay.
                AppApplication.getInstance().preference.setUseFingerPrint(false, userInfo.account)
                AppApplication.getInstance().userInfo = null
                AppApplication.getInstance().startMainActivity(this)
                // 延迟返回
                CommonUtil.delay(0.36f) {
                    finish()
                }
            }
        } else {
            R.string.deviceDoNotSupportFingerPrint.toast(this)
            finish()
        }
    }

    /** 指纹识别倒计时 */
    fun countDown() {
        // Set before subscribing, so a pause or resume during the countdown neither cancels nor
        // restarts scanning.
        isCounting = true
        val tStr = getString(R.string.wrongTooManyTimesFingerPrint)
        // interval emits 0, 1, 2 … one second apart, starting at once. take(61) keeps 0 through
        // 60, so completion follows the emission at about 60 seconds.
        countDownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<Long>() {
                    override fun onNext(t: Long?) {
                        // The remaining seconds are 60 minus the tick, so tick 0 shows 60 and tick
                        // 60 shows 0.
                        tvTip?.text = String.format(Locale.getDefault(), tStr, 60 - t!!)
                    }

                    // Scanning restarts here after an error, because onResume and onPause
                    // skip verify and cancel while isCounting is set. If the page is paused, the
                    // next onResume starts it.
                    override fun onCompleted() {
                        isCounting = false
                        if (!isCancel) {
                            FingerPrintUtil.verify(this@VerifyFingerPrintActivity, listener)
                        }
                    }

                    // A failed countdown clears isCounting but does not restart scanning. Scanning
                    // starts again on the next onResume.
                    override fun onError(e: Throwable?) {
                        isCounting = false
                        tvTip?.text = getString(R.string.countDownError)
                    }
                })
    }

    // endregion
}
