/*
 * Drives the app's security settings end to end under Robolectric against the AppServer rule's
 * test server, whose state each test both sets up and checks afterwards. The gesture lock,
 * fingerprint lock, pay password and login password tests all start from openSecuritySettings.
 * From there they walk the pages in the order the app starts them, picking each up with next().
 * draw feeds touch events into the gesture view, and toBackgroundAndBack replays the lifecycle of
 * leaving and re-entering the app so its lock screen appears. Each test keeps its own order of
 * steps, since every page is only reached through the one before it.
 */
package com.zalvoto.zqfaeandroid.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.component.view.gesture.GestureLockView
import com.zalvoto.zqfaeandroid.ui.activity.account.SecuritySettingsActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.AppLockActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.SetGestureActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.VerifyFingerPrintActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.VerifyGestureActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ForgotPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyLoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ResetPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.SetPayPasswordActivity
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The security settings: app lock (gesture, fingerprint), pay and login passwords. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @get:Rule
    val app = AppServer()

    /**
     * A getter, so each use calls app.server.state() again and reads the server's current users
     * and codes rather than a copy taken at construction.
     */
    private val state get() = app.server.state()

    /**
     * Logs in, opens the account page, taps the security row and returns the page that tap
     * started; next() fails if the started activity is of another class.
     */
    private fun openSecuritySettings(phone: String, password: String): SecuritySettingsActivity {
        openAccountInfo(phone, password).tap(R.id.llSecuritySetting)
        return next()
    }

    /** Drags the finger over the lock's points (0..8, row by row). */
    private fun Activity.draw(vararg points: Int) {
        // The points are the lock view's children in order, so index 4 is the centre of the 3×3
        // grid.
        val lock = findViewById<GestureLockView>(R.id.glvMain)
        // Every event shares one down time and event time; the view only gets positions and
        // actions.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, p: Int) {
            val point = lock.getChildAt(p)
            // Child left and top are relative to the lock view, so the centre of each point is
            // already in the coordinates onTouchEvent expects.
            lock.onTouchEvent(MotionEvent.obtain(t, t, action, point.left + point.width / 2f, point.top + point.height / 2f, 0))
        }
        // Down on the first point, a move over every point including the first, then up on the
        // last: drawing 0,1,2,5 sends DOWN(0), MOVE 0,1,2,5 and UP(5).
        touch(MotionEvent.ACTION_DOWN, points[0])
        points.forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, points.last())
        // Runs the main looper's clock 1.5 s so work the view posts after the finger lifts has run
        // before the caller checks the page.
        idle(1500)
    }

    /** Every page of the app leaves the screen, then the page on top comes back. */
    private fun toBackgroundAndBack(top: Activity) {
        // The monitor reports which activities are in each lifecycle stage; the stage sets are
        // copied with toList before the callbacks move activities between stages.
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync {
            // Pauses every resumed activity, then stops all paused and started ones, so no page is
            // left on screen.
            monitor.getActivitiesInStage(Stage.RESUMED).toList().forEach { instrumentation.callActivityOnPause(it) }
            (monitor.getActivitiesInStage(Stage.PAUSED) + monitor.getActivitiesInStage(Stage.STARTED)).toList()
                    .forEach { instrumentation.callActivityOnStop(it) }
            // Only onStart is called on the top page, with no onResume; the tests then expect the
            // app to have started a verify page.
            instrumentation.callActivityOnStart(top)
        }
    }

    @Test
    fun appLockSetsAndAsksForTheGestureThenTheFingerprint() {
        // Grants the permission and sets up fingerprint hardware with one enrolled print and a
        // secure keyguard, so the fingerprint switch has a device to work with.
        val context = application
        shadowOf(context).grantPermissions(android.Manifest.permission.USE_FINGERPRINT)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsKeyguardSecure(true)

        openSecuritySettings("13800000001", "Abc12345").apply { snap("security-settings") }.tap(R.id.llLock)
        val lock = next<AppLockActivity>()
        assertFalse(lock.findViewById<SwitchCompat>(R.id.swGesture).isChecked)
        lock.tap(R.id.swGesture)
        val set = next<SetGestureActivity>()
        set.draw(0, 1, 2, 5)
        set.draw(0, 1, 2, 4)
        set.snap("security-set-gesture")
        // Two different drawings (0,1,2,5 then 0,1,2,4) must not be saved; the page shows either
        // the mismatch message or the tvRight view.
        assertTrue("两次绘制的手势不一致" in set.texts() || set.findViewById<View>(R.id.tvRight).isShown)
        set.tap(R.id.tvRight)
        set.draw(0, 1, 2, 5)
        set.draw(0, 1, 2, 5)
        assertTrue(set.isFinishing)
        // The set page was started for a result, so its result is handed back by hand before the
        // switch state is checked.
        set.resultTo(lock)
        lock.findViewById<View>(R.id.swGesture).run { assertTrue((this as SwitchCompat).isChecked) }
        // The gesture is kept in preferences under the user's id as the point indexes joined by
        // commas.
        assertEquals("0,1,2,5", application.preference.getGesture("ZQ10000001"))

        // Back from the background, the locked app asks for the gesture first.
        toBackgroundAndBack(lock)
        val verify = next<VerifyGestureActivity>()
        // getBooleanExtra defaults to true here, so this passes only if the extra is present and
        // false.
        assertFalse(verify.intent.getBooleanExtra("canBackClose", true))
        // The left column then the bottom middle point, which differs from the saved 0,1,2,5 and
        // must be rejected.
        verify.draw(0, 3, 6, 7)
        verify.waitForText("手势密码错误")
        verify.snap("security-verify-gesture")
        verify.draw(0, 1, 2, 5)
        assertTrue(verify.isFinishing)

        // Turning the fingerprint on asks for the gesture and removes it.
        lock.tap(R.id.swFingerPrint)
        val remove = next<VerifyGestureActivity>()
        remove.draw(0, 1, 2, 5)
        remove.resultTo(lock)
        // The toast is how the app reports that the fingerprint lock is on; the checks after it
        // show that the gesture switch was turned off.
        assertEquals("指纹锁已开启", ShadowToast.getTextOfLatestToast())
        assertTrue(lock.findViewById<SwitchCompat>(R.id.swFingerPrint).isChecked)
        assertFalse(lock.findViewById<SwitchCompat>(R.id.swGesture).isChecked)
        lock.snap("security-app-lock")

        toBackgroundAndBack(lock)
        val finger = next<VerifyFingerPrintActivity>()
        finger.snap("security-verify-finger")
        // The shadow reports a successful scan to the page's authentication callback, which then
        // closes the page.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java)).authenticationSucceeds()
        until { finger.isFinishing }
    }


    /**
     * Sets, modifies and resets the pay password through three pages, and each time checks the MD5
     * hash the server keeps.
     */
    @Test
    fun payPasswordIsSetModifiedAndRecoveredAndTheServerKeepsTheLastOne() {
        // An empty pay password on the server makes the row open the set page instead of the
        // modify page.
        state.user("13800000003").payPassword = ""
        val security = openSecuritySettings("13800000003", "Zxc12345")
        security.tap(R.id.llPayPwd)
        val set = next<SetPayPasswordActivity>()
        set.type(R.id.cetPassword, "246810")
        set.snap("security-set-pay-password")
        set.tap(R.id.lbConfirm)
        until { set.isFinishing }
        // The server keeps the MD5 hash of the six digits, not the digits.
        assertEquals("246810".toMd5(), state.user("13800000003").payPassword)

        security.tap(R.id.llPayPwd)
        val modify = next<ModifyPayPasswordActivity>()
        // 111111 is not the current 246810, so the server rejects the change and the hash stays
        // unchanged.
        modify.type(R.id.cetOldPwd, "111111")
        modify.type(R.id.cetNewPwd, "135790")
        modify.tap(R.id.lbConfirm)
        modify.waitForText("原交易密码错误")
        modify.snap("security-modify-pay-password")
        idle(2000)
        modify.type(R.id.cetOldPwd, "246810")
        modify.tap(R.id.lbConfirm)
        until { modify.isFinishing }
        assertEquals("135790".toMd5(), state.user("13800000003").payPassword)

        // Forgotten: a code to the phone, then a new one.
        security.tap(R.id.llPayPwd)
        // With a password set, the same row now opens the modify page, whose forgot link leads to
        // the phone code.
        val again = next<ModifyPayPasswordActivity>()
        again.tap(R.id.tvForgotPayPassword)
        val forgot = next<ForgotPayPasswordActivity>()
        forgot.snap("security-forgot-pay-password")
        // The forgot page asks the server for a code when it opens; the test reads that code back
        // from the server's state.
        until { state.lastCode("13800000003") != null }
        // Filling the code view's text starts the reset page with no tap, as the next() below
        // shows.
        forgot.findViewById<MaterialCodeInputView>(R.id.civCode).getEditText().setText(state.lastCode("13800000003"))
        val reset = next<ResetPayPasswordActivity>()
        reset.type(R.id.cetPassword, "975310")
        reset.snap("security-reset-pay-password")
        reset.tap(R.id.lbConfirm)
        // A successful reset also closes the modify page it came from.
        until { reset.isFinishing && again.isFinishing }
        assertEquals("975310".toMd5(), state.user("13800000003").payPassword)
    }

    /**
     * Changing the login password logs the user out and forgets the saved login, after which only
     * the new password is accepted.
     */
    @Test
    fun loginPasswordIsModifiedAndLaterLoginsTakeOnlyTheNewOne() {
        openSecuritySettings("13800000001", "Abc12345").tap(R.id.llLoginPwd)
        val modify = next<ModifyLoginPasswordActivity>()
        modify.type(R.id.cetOldPwd, "Wrong123")
        modify.type(R.id.cetNewPwd, "Xyz98765")
        modify.tap(R.id.lbConfirm)
        modify.waitForText("原登录密码错误")
        modify.snap("security-modify-login-password")
        idle(2000)
        modify.type(R.id.cetOldPwd, "Abc12345")
        modify.tap(R.id.lbConfirm)
        // The success path lands on the logged-out main screen, and the app drops its user.
        next<LogoutMainActivity>()
        assertNull(application.userInfo)
        // The saved login went with it: the next start restores no one.
        assertNull(application.preference.restoreLoggedUserInfo())

        // The old password now fails at the password page.
        openLoginWith("13800000001")
        next<LoginPasswordActivity>().apply {
            type(R.id.cetPassword, "Abc12345")
            tap(R.id.lbLogin)
            waitForText("密码错误")
        }
        logInToMain("13800000001", "Xyz98765")
        assertEquals("13800000001", application.userInfo!!.phone)
    }
}
