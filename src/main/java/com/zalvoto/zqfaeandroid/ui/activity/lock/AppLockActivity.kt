/*
 * Lets the signed-in user turn the gesture lock and the fingerprint lock on or off, keeping at
 * most one of them on. Each switch tap reads the per-account preference and starts the matching
 * verify or set page, and those pages change the preference. updateViews redraws the switches from
 * the preference after every tap, on every result and on resume. Turning fingerprint on while a
 * gesture is set goes through VerifyGestureActivity with requestDeleteGesture; its answer comes
 * back through onActivityResult, which finishes the job in openFingerPrint.
 */
package com.zalvoto.zqfaeandroid.ui.activity.lock

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.FingerPrintUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

import kotlinx.android.synthetic.main.app_lock_activity.*

/**
 * 应用锁设置：打开、关闭手势锁与指纹锁，修改手势。两种锁只能开一种：
 * 开手势时若指纹已开，先验证指纹并关闭它再去设置手势；开指纹时若手势已开，先验证手势并删除它。
 * 开关的状态都存在偏好中，以账户区分；每次回到本页从偏好中刷新。
 */
class AppLockActivity : BaseActivity() {

    // Only requestDeleteGesture is acted on in onActivityResult; any other result just redraws the
    // switches.
    private val requestSetGesture = 1000
    private val requestDeleteGesture = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_lock_activity)
        initTitle()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        updateViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 为开指纹而删除了手势：验证手势的页面带回 openFingerPrint
        if (requestCode == requestDeleteGesture && resultCode == 1001 && data?.getBooleanExtra("openFingerPrint", false) == true) {
            // The verify page must return resultCode 1001 together with the flag; any other answer
            // leaves fingerprint off.
            openFingerPrint()
        }
        updateViews()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.appLock)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        // 开关只显示状态，点击时按当前状态去相应的页面，由 updateViews 按偏好改回真实状态
        swGesture.setOnClickListener {
            // A dropped tap still redraws, because the switch has already flipped itself on
            // screen.
            if (CommonUtil.isFastDoubleClick()) {
                updateViews()
                return@setOnClickListener
            }
            onGestureClickHandler()
            // When another page was started, the preference is still unchanged and the switch
            // snaps back until that page returns. When openFingerPrint ran directly, the new state
            // shows at once.
            updateViews()
        }
        llModifyGesture.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            startActivity(Intent(this, VerifyGestureActivity::class.java).apply {
                putExtra("startSetGesturePage", true)
            })
        }
        swFingerPrint.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                updateViews()
                return@setOnClickListener
            }
            onFingerPrintClickHandler()
            updateViews()
        }
    }

    private fun onGestureClickHandler() {
        // Gesture on: verify and delete it. Fingerprint on: verify the fingerprint to close it,
        // then go on to set a gesture. Neither on: set a gesture straight away.
        val account = currentAccount() ?: return
        val preference = AppApplication.instance.preference
        when {
            preference.getUseGesture(account) -> startActivityForResult(Intent(this, VerifyGestureActivity::class.java).apply {
                putExtra("deleteGesture", true)
                putExtra("successTips", getString(R.string.closeGestureSuccess))
            }, requestDeleteGesture)
            preference.getUseFingerPrint(account) -> startActivity(Intent(this, VerifyFingerPrintActivity::class.java).apply {
                putExtra("isCloseFingerPrint", true)
                putExtra("startSetGesturePage", true)
            })
            else -> startActivityForResult(Intent(this, SetGestureActivity::class.java).apply {
                putExtra("successTips", getString(R.string.setGestureSuccess))
            }, requestSetGesture)
        }
    }

    private fun onFingerPrintClickHandler() {
        // Mirrors the gesture handler but checks fingerprint first. With a gesture on, the delete
        // asks the verify page to hand back openFingerPrint, so onActivityResult can then switch
        // fingerprint on.
        val account = currentAccount() ?: return
        val preference = AppApplication.instance.preference
        when {
            preference.getUseFingerPrint(account) -> startActivity(Intent(this, VerifyFingerPrintActivity::class.java).apply {
                putExtra("isCloseFingerPrint", true)
                putExtra("successTips", getString(R.string.closeFingerPrintSuccess))
            })
            preference.getUseGesture(account) -> startActivityForResult(Intent(this, VerifyGestureActivity::class.java).apply {
                putExtra("deleteGesture", true)
                putExtra("openFingerPrint", true)
            }, requestDeleteGesture)
            else -> openFingerPrint()
        }
    }

    private fun openFingerPrint() {
        val account = currentAccount() ?: return
        // Support counts only when "isSuccess" is exactly true. A missing key or false shows
        // deviceDoNotSupportFingerPrint and leaves the preference alone.
        if (FingerPrintUtil.supportDevice(this)["isSuccess"] != true) {
            R.string.deviceDoNotSupportFingerPrint.toast(this)
            return
        }
        AppApplication.instance.preference.setUseFingerPrint(true, account)
        R.string.openFingerPrintSuccess.toast(this)
    }

    private fun currentAccount(): String? {
        val userInfo = AppApplication.instance.userInfo
        // With nobody logged in, the page toasts and finishes; the null return then stops the
        // caller's handler through its ?: return.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
        }
        return userInfo?.account
    }

    private fun updateViews() {
        // Without a user, the switches are left as they are.
        val userInfo = AppApplication.instance.userInfo ?: return
        val preference = AppApplication.instance.preference
        val useGesture = preference.getUseGesture(userInfo.account)
        val useFingerPrint = preference.getUseFingerPrint(userInfo.account)
        // Written on every redraw, so openedBioLock stays in step with gesture-or-fingerprint for
        // this account, whichever page changed them.
        preference.setOpenedBioLock(useGesture || useFingerPrint, userInfo.account)
        swGesture.isChecked = useGesture
        llModifyGesture.visibility = if (useGesture) View.VISIBLE else View.GONE
        swFingerPrint.isChecked = useFingerPrint
        // 设备不支持指纹时不显示指纹锁（已开的仍显示，以便关闭）
        llFingerPrint.visibility = if (useFingerPrint || FingerPrintUtil.supportDevice(this)["isSuccess"] == true) View.VISIBLE else View.GONE
    }
}
