/*
 * Covers login by password and by SMS code, registration with a referrer, and password reset,
 * against the AppServer rule in Robolectric. Each test starts with openLoginWith and a phone
 * number, and the number decides the next page: the seeded users go to the password page, and an
 * unknown number goes to the registration code page. SMS codes are read back from the server with
 * lastCode. assertLoggedIn checks that the user is held in memory and in preferences and that the
 * right toast appeared.
 */
package com.zalvoto.zqfaeandroid.ui

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.ui.activity.login.ForgetLoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginCodeActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.RegistCodeActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.RegistUserActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.ResetLoginPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val app = AppServer()

    private fun Activity.enterCode(phone: String) {
        // The code exists only after the page's send request reaches the server, hence the wait
        // before reading it.
        until { app.server.lastCode(phone) != null }
        // No tap follows in the tests that use this helper, so typing the full code is enough to
        // move each flow on.
        findViewById<MaterialCodeInputView>(R.id.civCode).getEditText().setText(app.server.lastCode(phone))
    }

    private fun assertLoggedIn(phone: String, toast: String) {
        // userInfo is polled first because the login result arrives after the tap. The phone is
        // then checked in both the in-memory user and the copy restored from preferences.
        until { application.userInfo != null }
        assertEquals(phone, application.userInfo!!.phone)
        assertEquals(phone, application.preference.restoreLoggedUserInfo()!!.phone)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logInWithPhoneAndPassword() {
        val login = openLoginWith("13800000001")
        val password = next<LoginPasswordActivity>()
        password.type(R.id.cetPassword, "Abc99999")
        password.tap(R.id.lbLogin)
        until { "密码错误" in password.texts() }
        // A wrong password shows its error and leaves no user set.
        assertNull(application.userInfo)

        idle(3000)
        password.type(R.id.cetPassword, "Abc12345")
        password.tap(R.id.lbLogin)
        assertLoggedIn("13800000001", "登录成功")
        assertTrue(application.userInfo!!.userHsInfo != null)
        // Both the login and password pages finish. Resuming loggedOutMain must then start
        // LoginMainActivity, the logged-in main screen.
        until { login.isFinishing && password.isFinishing }
        loggedOutMain.pause().resume()
        assertEquals("com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity",
                shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInWithSmsCode() {
        openLoginWith("13800000002")
        next<LoginPasswordActivity>().tap(R.id.tvCodeLogin)
        val code = next<LoginCodeActivity>()
        // The code page names the phone with its middle four digits masked.
        assertTrue("验证码已发送至 138****0002" in code.texts())
        code.enterCode("13800000002")
        assertLoggedIn("13800000002", "登录成功")
        until { code.isFinishing }
    }

    @Test
    fun registerWithCodePasswordAndReferrer() {
        openLoginWith("13900000009")
        next<RegistCodeActivity>().enterCode("13900000009")
        val user = next<RegistUserActivity>()
        user.type(R.id.cetLoginPwd, "New12345")
        user.type(R.id.cetReferrer, "13800000001")
        user.tap(R.id.lbRegist)
        // With the agreement box unticked, registration is refused with a prompt. The second tap,
        // after ticking the box, succeeds.
        until { "请先阅读并同意注册协议" in user.texts() }

        user.findViewById<CheckBox>(R.id.cbReadAccept).isChecked = true
        user.tap(R.id.lbRegist)
        assertLoggedIn("13900000009", "注册成功")
        // The referrer's phone typed at registration is kept on the user as onlineReferrerPhone.
        assertEquals("13800000001", application.userInfo!!.onlineReferrerPhone)
        until { user.isFinishing }
    }

    @Test
    fun forgetAndResetLoginPasswordThenLogInWithTheNewOne() {
        openLoginWith("13800000002")
        val password = next<LoginPasswordActivity>()
        password.tap(R.id.tvForgotPassword)
        next<ForgetLoginPasswordActivity>().enterCode("13800000002")
        val reset = next<ResetLoginPasswordActivity>()
        reset.type(R.id.cetPassword, "Neu12345")
        reset.tap(R.id.lbConfirm)
        until { reset.isFinishing }
        assertEquals("登录密码已重置", ShadowToast.getTextOfLatestToast())

        // The password page from before the reset is still open, so the new password is typed
        // there and logs in.
        password.type(R.id.cetPassword, "Neu12345")
        password.tap(R.id.lbLogin)
        assertLoggedIn("13800000002", "登录成功")
    }
}
