package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.JsonParser
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.account.CardDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.InviteCodeActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.MoneyRecordActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.PersonalInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.RealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SecuritySettingsActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetEmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetHeadActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetLocationActivity
import com.zalvoto.zqfaeandroid.ui.activity.camera.CropPictureForHeadActivity
import com.zalvoto.zqfaeandroid.ui.activity.camera.TakePictureActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.AppLockActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.SetGestureActivity
import com.zalvoto.zqfaeandroid.ui.activity.lock.VerifyGestureActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindCardActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindPingAnChannelActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.FillMoneyActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.WithdrawActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.WithdrawSuccessActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ForgotPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyLoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ModifyPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.password.ResetPayPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.ConfirmRealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.InputRealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.OpenFundAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The account, money, password, lock, real-name and camera pages open for a logged-in user. */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    @get:Rule
    val app = AppServer()

    private val application get() = AppApplication.instance

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun Activity.texts() = mutableListOf<String>().also { collect(window.decorView, it) }

    private fun collect(view: View, out: MutableList<String>) {
        if (view is TextView && view.isShown) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    @Before
    fun logIn() {
        val data = JsonParser.parseString("""{"account":"u1","phone":"13800000001","name":"张三","certNo":"110101199001011234",
            "sex":"M","birth":"1990-01-01","isHsUser":true,"alreadySetPayPassword":true,"hsFundAccount":"F1","hsMemberAccount":"M1"}""").asJsonObject
        val hsData = JsonParser.parseString("""{"userId":1,"parentId":0,"tokenId":"t"}""").asJsonObject
        val hsMore = JsonParser.parseString("""{"bankCardInfo":{"bankCard":"6222000011112222","bankName":"平安银行"},
            "riskAssessmentInfo":{"point":60,"riskType":"稳健型"},"assetInfo":{"canGetBalance":"1000.00"}}""").asJsonObject
        application.setLoginUserInfo(data, hsData, hsMore)
    }

    private inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
            Robolectric.buildActivity(T::class.java, intent.setClass(application, T::class.java)).setup().get()

    @Test
    fun pagesOpen() {
        listOf(
                open<SecuritySettingsActivity>(), open<AppLockActivity>(), open<SetGestureActivity>(),
                open<BindCardActivity>(), open<BindPingAnChannelActivity>(Intent().putExtra("bankCardNumber", "6222000011112222")),
                open<FillMoneyActivity>(), open<WithdrawActivity>(), open<WithdrawSuccessActivity>(),
                open<ForgotPayPasswordActivity>(Intent().putExtra("phone", "13800000001")), open<ModifyLoginPasswordActivity>(),
                open<ModifyPayPasswordActivity>(), open<ResetPayPasswordActivity>(Intent().putExtra("phone", "13800000001").putExtra("code", "1234")),
                open<ConfirmRealInfoActivity>(), open<InputRealInfoActivity>(), open<OpenFundAccountActivity>(),
                open<CardDetailActivity>(), open<InviteCodeActivity>(), open<MoneyRecordActivity>(), open<PersonalInfoActivity>(),
                open<RealInfoActivity>(), open<SetEmailActivity>(), open<SetHeadActivity>(), open<SetLocationActivity>()
        ).forEach { assertFalse(it.javaClass.simpleName, it.isFinishing) }
        idle(1000)
    }

    @Test
    fun appLockShowsTheGestureLockFromThePreferences() {
        val lock = open<AppLockActivity>()
        assertFalse(lock.findViewById<SwitchCompat>(R.id.swGesture).isChecked)
        application.preference.setGesture("0,1,2,5", "u1")
        application.preference.setUseGesture(true, "u1")
        val controller = Robolectric.buildActivity(AppLockActivity::class.java).setup()
        assertTrue(controller.get().findViewById<SwitchCompat>(R.id.swGesture).isChecked)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.llModifyGesture).visibility)
        // Turning it off asks for the gesture first.
        Thread.sleep(650)
        controller.get().findViewById<View>(R.id.swGesture).performClick()
        assertEquals(VerifyGestureActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun cropCutsTheFramedSquareOutOfThePicture() {
        val dir = application.fileDiskDir + "/tmp/Head/"
        File(dir).mkdirs()
        val picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(dir + "head.jpg").use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val crop = open<CropPictureForHeadActivity>(Intent().putExtra("dirPath", dir).putExtra("headOriFileName", "head.jpg"))
        Thread.sleep(650) // taps within 600 ms of another one are dropped
        crop.findViewById<View>(R.id.tvRight).performClick()
        assertEquals(1000, shadowOf(crop).resultCode)
        val name = shadowOf(crop).resultIntent.getStringExtra("headNewFileName")
        val cropped = BitmapFactory.decodeFile(dir + name)
        assertEquals(150, cropped.width)
        assertEquals(150, cropped.height)
    }

    @Test
    fun takePictureSavesThePlainPhoto() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val dir = application.fileDiskDir + "/tmp/Head/"
        val take = open<TakePictureActivity>(Intent().putExtra("dirPath", dir))
        Thread.sleep(650)
        take.findViewById<View>(R.id.itvShoot).performClick()
        assertTrue("使用照片" in take.texts())
        Thread.sleep(650)
        take.findViewById<View>(R.id.tvUsePicture).performClick()
        assertEquals(1000, shadowOf(take).resultCode)
        assertTrue(File(dir + shadowOf(take).resultIntent.getStringExtra("fileName")).exists())
    }
}
