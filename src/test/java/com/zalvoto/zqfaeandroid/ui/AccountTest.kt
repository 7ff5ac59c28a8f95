/*
 * Walks the account pages end to end in Robolectric against the stub server from the AppServer
 * rule, with native drawing so screenshots and pixel checks work. Each test logs in, opens a page
 * and acts through its views, then checks up to three places: the views, the server's state for
 * the user, and the application's in-memory user. Shared helpers such as next, tap, type, until
 * and snap drive the flow; until is used wherever the page answers only after a server round trip.
 * Uploads are confirmed by counting toasts, and pictures are compared by fetching the served file
 * and reading centre pixels.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.edittext.MaterialCodeInputView
import com.zalvoto.zqfaeandroid.ui.activity.account.AboutUsActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.InviteCodeActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.PersonalInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.RealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetEmailActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetHeadActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.SetLocationActivity
import com.zalvoto.zqfaeandroid.ui.activity.camera.CropPictureForHeadActivity
import com.zalvoto.zqfaeandroid.ui.activity.camera.TakePictureActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.ConfirmRealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.InputRealInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.real.OpenFundAccountActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** The account page and what hangs off it: real name and fund account, head, e-mail, location, invite code, about, quit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule
    val app = AppServer()

    /**
     * A getter, so every read goes to the live server state.
     */
    private val state get() = app.server.state()

    @Test
    fun realNameIsEnteredAndConfirmedThenTheFundAccountOpens() {
        logInToMain("13800000002", "Qwe12345").openMineEntry(R.id.tvOperate)
        val input = next<InputRealInfoActivity>()
        input.snap("account-input-real-info")
        input.type(R.id.cetName, "李四")
        input.type(R.id.cetCertNo, "520101199506150028")
        input.tap(R.id.lbNextStep)
        val confirm = next<ConfirmRealInfoActivity>()
        assertTrue("李四" in confirm.texts())
        confirm.snap("account-confirm-real-info")
        confirm.tap(R.id.lbNextStep)
        val open = next<OpenFundAccountActivity>()
        // The stub server records the code it sends; the test waits until one exists and types it
        // into the code cells.
        until { state.lastCode("13800000002") != null }
        open.findViewById<MaterialCodeInputView>(R.id.civCode).getEditText().setText(state.lastCode("13800000002"))
        open.waitForText("开户成功")
        open.snap("account-open-fund-account")
        tapInDialog("重新登录")
        next<LoginActivity>().snap("account-login-again")
        state.user("13800000002").run {
            assertTrue(hsUser)
            // Sex and birth follow the certificate number read as a national ID: digits 7 to 14
            // give the birth date, and the 17th digit, 2, is even, hence female. The fund account
            // is F followed by the server's user id.
            assertEquals(listOf("李四", "520101199506150028", "女", "1995-06-15", "F${hsUserId}"), listOf(name, certNo, sex, birth, hsFundAccount))
        }
        // After the account opens, the app leaves no logged-in user in memory.
        assertNull(application.userInfo)
    }

    private fun picture(file: File): File {
        file.parentFile!!.mkdirs()
        // 400 by 300, not square, so cropping has to change its shape; solid red so any part of it
        // can be recognised after JPEG.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Crops the picture the page handed to the crop page, and waits for the upload. */
    private fun SetHeadActivity.cropAndUpload(uploads: Int) {
        val crop = next<CropPictureForHeadActivity>()
        crop.tap(R.id.tvRight)
        // The crop page's result is passed back to the head page before waiting for the upload.
        crop.resultTo(this)
        // ShadowToast counts every toast shown in the test, so uploads is the running total: 1
        // after the first upload, 2 after the second.
        until { ShadowToast.shownToastCount() >= uploads && ShadowToast.getTextOfLatestToast() == "头像已修改" }
    }

    private fun servedHead(): Bitmap {
        // The head file is served by account from the stub server's local port.
        val url = application.run { "http://127.0.0.1:${app.server.port()}/company/heads/${userInfo!!.account}.jpg" }
        val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** The centre pixel of what the page's head picture view shows. */
    private fun shownHeadCentre(page: Activity): Int {
        val view = page.findViewById<View>(R.id.sdvHead)
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    @Test
    fun headPictureTakenOrChosenIsCroppedUploadedAndServedBack() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openAccountInfo("13800000001", "Abc12345").tap(R.id.tvEditProfile)
        next<PersonalInfoActivity>().tap(R.id.llHead)
        val head = next<SetHeadActivity>()
        head.tap(R.id.llTakePicture)
        val camera = next<TakePictureActivity>()
        camera.tap(R.id.itvShoot)
        camera.tap(R.id.tvUsePicture)
        // The camera page's result is passed back to the head page, which then opens the crop
        // page.
        camera.resultTo(head)
        head.cropAndUpload(1)
        assertTrue(state.user("13800000001").hasHeadImage && application.userInfo!!.hasHeadImage)
        val taken = servedHead()
        // Cropping makes the camera picture square.
        assertEquals(taken.width, taken.height)
        head.snap("account-set-head")

        head.tap(R.id.llChoosePicture)
        var pick: Intent? = null
        // The page starts a picker activity; the test polls until Robolectric has recorded it.
        until { pick = shadowOf(application).nextStartedActivity; pick != null }
        assertEquals(Intent.ACTION_PICK, pick!!.action)
        val chosen = picture(File(application.cacheDir, "gallery/red.jpg"))
        // Answers the picker with the red file, as a gallery would.
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        head.cropAndUpload(2)
        val center = servedHead().let { it.getPixel(it.width / 2, it.height / 2) }
        // JPEG shifts colours a little, so the centre only has to be strongly red rather than
        // exactly Color.RED.
        assertTrue(Color.red(center) > 200 && Color.green(center) < 60 && Color.blue(center) < 60)
        // The head page loads the served picture back from the server.
        until { shownHeadCentre(head).let { Color.red(it) > 200 && Color.green(it) < 60 && Color.blue(it) < 60 } }
        head.snap("account-set-head-chosen")
    }

    @Test
    fun emailLocationAndRealInfoOfThePersonalInfoPage() {
        // Set on the server before logging in, so the real-info page later shows what the server
        // holds.
        state.user("13800000001").sex = "女"
        openAccountInfo("13800000001", "Abc12345").tap(R.id.tvEditProfile)
        val personal = next<PersonalInfoActivity>()
        assertTrue("zhangsan@example.com" in personal.texts() && "北京" in personal.texts())
        personal.snap("account-personal-info")
        personal.tap(R.id.llEmail)
        val email = next<SetEmailActivity>()
        email.type(R.id.cetEmail, "zhangsan@@example")
        email.tap(R.id.lbConfirm)
        // A malformed address is refused: after a second of idling the page is still open and the
        // server keeps the old address.
        idle(1000)
        assertFalse(email.isFinishing)
        assertEquals("zhangsan@example.com", state.user("13800000001").email)
        email.type(R.id.cetEmail, "san.zhang@example.org")
        email.snap("account-set-email")
        email.tap(R.id.lbConfirm)
        until { email.isFinishing }
        assertEquals("san.zhang@example.org", state.user("13800000001").email)

        personal.tap(R.id.llLocation)
        val location = next<SetLocationActivity>()
        location.type(R.id.cetLocation, "贵州贵阳")
        location.snap("account-set-location")
        location.tap(R.id.lbConfirm)
        until { location.isFinishing }
        assertEquals("贵州贵阳", state.user("13800000001").location)
        // The location is written both on the server and into the application's in-memory user.
        assertEquals("贵州贵阳", application.userInfo!!.location)

        personal.tap(R.id.llRealInfo)
        val real = next<RealInfoActivity>()
        assertTrue("张三" in real.texts())
        // The itvName view on this page is expected to show the sex.
        assertEquals("女", real.findViewById<TextView>(R.id.itvName).text.toString())
        // The full certificate number appears in no text on the page.
        assertFalse(real.texts().any { "110101199003071234" in it })
        real.snap("account-real-info")
    }

    @Test
    fun quitCurrentUserGoesBackToTheLoggedOutMainScreen() {
        openAccountInfo("13800000001", "Abc12345").apply { snap("account-info") }.tap(R.id.btnQuit)
        // The confirm button lives in a dialog shown after the tap, so the test waits until it is
        // on screen.
        until { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.confirm_button)?.isShown == true }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).tap()
        next<LogoutMainActivity>().snap("account-logged-out")
        assertNull(application.userInfo)
        // Quitting clears both the in-memory user and the one stored in preferences.
        assertNull(application.preference.restoreLoggedUserInfo())
    }

    @Test
    fun inviteCodeCarriesTheInviteLinkAndIsSharedToWeChat() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Installing a package with this name makes the sharing app appear present.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        openAccountInfo("13800000001", "Abc12345").tap(R.id.tvEditProfile)
        next<PersonalInfoActivity>().tap(R.id.llInviteQrCode)
        val invite = next<InviteCodeActivity>()
        until { invite.findViewById<ImageView>(R.id.ivQrCode).drawable != null }
        val code = (invite.findViewById<ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap
        // The bitmap's pixels are copied row by row and read with the ZXing decoder, so the check
        // covers the code actually drawn.
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels)))).text
        // The link carries the inviter's account and name as query parameters.
        assertTrue(text.endsWith("?referrer=13800000001&name=张三"))
        invite.tap(R.id.llWeChat)
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastPlatform)
        // The shared link is exactly the one in the code.
        assertEquals(text, ShareAction.lastShared.url)
        assertTrue(ShareAction.lastShared.title.contains("张三"))
        invite.snap("account-invite-code")
    }

    @Test
    fun aboutUsShowsTheVersionTellsOfANewerOneAndOpensTheCompanyPage() {
        openAccountInfo("13800000001", "Abc12345").tap(R.id.llAboutUs)
        val about = next<AboutUsActivity>()
        assertEquals("1.0.0", about.findViewById<TextView>(R.id.tvVersionTip).text.toString())
        // The new-version tag shows only after the app has learned of a newer version, so it is
        // polled.
        until { about.findViewById<View>(R.id.tvHasNewVersionTag).visibility == View.VISIBLE }
        about.snap("account-about-us")
        about.tap(R.id.llKnowUs)
        val page = next<WebKitActivity>()
        assertTrue(page.intent.getStringExtra("url")!!.endsWith("/about/aboutUs.html"))
    }
}
