/*
 * Shows the logged-in user's invite page. It displays the masked name and phone, the avatar, and a
 * QR code that encodes a signup link built from the user's phone and name. Buttons share that link
 * to WeChat chats, Moments or favorites. onCreate runs initData before it requests storage
 * permission, so codeContent and shareTitle are filled in by the time a grant calls
 * generateQrCode. The QR bitmap is read from qrCode.png in the app's file directory when that file
 * decodes, and is built by QrCodeUtil otherwise. A denial opens a dialog that leads to system
 * settings, and onActivityResult checks the permission again under request code 1000.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.Action
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.permission.RequestExecutor
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.QrCodeUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.invite_code_activity.*
import java.io.File
import java.io.FileInputStream

class InviteCodeActivity : BaseActivity() {

    /**
     * Signup link that the QR code encodes and that sharing sends as the web URL. It stays empty
     * until initData succeeds.
     */
    private var codeContent = ""
    /**
     * Title of the shared web card, made by formatting the inviteShareTitle string with the user's
     * name.
     */
    private var shareTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_code_activity)
        initTitle()
        initViews()
        initData()
        // Must come after initData, because a grant leads to generateQrCode, which encodes
        // codeContent.
        initPermisstion()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Code 1000 is the one passed to the permission settings screen in onPermissionDenied.
            // On return the storage permission is checked again and the same grant or denial path
            // runs as for the first request.
            1000 -> {
                if (AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    onPermissionGranted()
                } else {
                    onPermissionDenied()
                }
            }

            else -> {

            }
        }
    }


    private fun initTitle() {
        tvTitle.text = getString(R.string.inviteCode)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        tvTip.setOnClickListener {
            // Ignores a second tap in quick succession, as judged by CommonUtil.isFastDoubleClick,
            // so one press opens one screen.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val intent = Intent(this, AboutUsActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing AboutUsActivity in the task and
            // closes whatever sits above it, instead of stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        // All three share buttons send the same link, title and description and differ only in
        // destination.
        llWeChat.setOnClickListener {
            share(ShareDestination.WECHAT_FRIENDS, codeContent, shareTitle, getString(R.string.inviteShareDesc))
        }

        llCircle.setOnClickListener {
            share(ShareDestination.WECHAT_CIRCLE, codeContent, shareTitle, getString(R.string.inviteShareDesc))
        }

        llCollect.setOnClickListener {
            share(ShareDestination.WECHAT_COLLECT, codeContent, shareTitle, getString(R.string.inviteShareDesc))
        }
    }

    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        // Without a logged-in user there is nothing to show or encode, so the screen shows a toast
        // and closes.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // Only users with isHsUser set and a non-null userHsInfo get a visible masked name. The
        // phone text then shrinks to 12dp to sit beside it, and it is 15dp when shown alone.
        if (userInfo.isHsUser && userInfo.userHsInfo != null) {
            tvName.visibility = View.VISIBLE
            tvPhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            tvName.text = userInfo.name.toHideName()
        } else {
            tvName.visibility = View.GONE
            tvPhone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        }
        tvPhone.text = userInfo.phone.toHidePhone()
        AppApplication.instance.setUserHeader(sdvHead, false)

        // Phone and name are inserted into the query string as they are, through the two %s
        // placeholders.
        codeContent = String.format("https://invite.example/app/regist/signup.html?referrer=%s&name=%s", userInfo.phone, userInfo.name)

        val shareTitleTemplate = getString(R.string.inviteShareTitle)
        shareTitle = String.format(shareTitleTemplate, userInfo.name)

    }

    /**
     * Lazily built rationale that shows nothing and calls execute at once, so the system
     * permission request goes on without an explanation step.
     */
    private val rationale: Rationale by lazy {
        object : Rationale {
            override fun showRationale(context: Context, permissions: MutableList<String>?, executor: RequestExecutor) {
                executor.execute()
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE. The grant callback draws the QR code and the denial
     * callback shows the settings dialog.
     */
    private fun initPermisstion() {
        AndPermission.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(rationale)
                .onGranted(object : Action {
                    override fun onAction(permissions: MutableList<String>?) {
                        onPermissionGranted()
                    }
                })
                .onDenied(object : Action {
                    override fun onAction(permissions: MutableList<String>?) {
                        onPermissionDenied()
                    }
                })
                .start()
    }


    private fun onPermissionGranted() {
        generateQrCode()
    }

    private fun onPermissionDenied() {
        AppApplication.instance
                .generateCiDialog(getString(R.string.generateInviteCodeNeedStorgePermission),
                        getString(R.string.grantStoragePermission2Zqfae),
                        getString(R.string.toSet),
                        getString(R.string.cancel),
                        false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                // Opens the app's permission settings with request code 1000,
                                // whose result onActivityResult handles.
                                AndPermission.permissionSetting(this@InviteCodeActivity)
                                        .execute(1000)
                            }
                        })
                .show(supportFragmentManager)
    }

    private fun generateQrCode() {
        // Side length in pixels of the square QR bitmap, converted from 206dp for the current
        // screen.
        val bitmapLength = ScreenUtil.dp2px(this, 206f).toInt()
        val qrCodeFilePath = AppApplication.instance.fileDiskDir + File.separator + "qrCode.png"
        var codeImage: Bitmap? = null
        // Any exception while opening or decoding the saved file leaves codeImage null, which
        // sends control to regeneration below. `use` closes the stream once decoding ends, and
        // decodeStream also returns null for data it cannot decode.
        try {
            val qrCodeFile = FileInputStream(qrCodeFilePath)
            codeImage = qrCodeFile.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {

        }
        if (codeImage == null) {
            // Builds the bitmap from codeContent at the computed size. It also receives the app
            // logo decoded from resources and the same file path the read above used.
            codeImage = QrCodeUtil.createQrImage(codeContent, bitmapLength, bitmapLength,
                    BitmapFactory.decodeResource(resources, R.mipmap.logo), qrCodeFilePath, true)
        }
        // The image view keeps its current content if neither the file nor QrCodeUtil produced a
        // bitmap.
        if (codeImage != null) {
            ivQrCode.setImageBitmap(codeImage)
        }
    }


    //----------------------------------分享相关代码-------------------------------------------
    private enum class ShareDestination {
        WECHAT_FRIENDS,
        WECHAT_CIRCLE,
        WECHAT_COLLECT
    }

    /**
     * The desc argument becomes the web card's title and subDesc its description. An empty
     * thumbImageUrl falls back to the bundled square logo.
     */
    private fun share(shareDestination: ShareDestination, url: String, desc: String, subDesc: String, thumbImageUrl: String = "") {
        // Checks for WeChat first, since every destination is a WeChat platform. Error snackbars
        // attach to the QR view.
        if (!PackageUtil.isWeiXinInstalled(this)) {
            Snacky.builder().setView(ivQrCode).setText(R.string.pleaseInstallWeChatFirst).error().show()
            return
        }
        // A network state of 0 stops the share with an error snackbar, and any other value goes on
        // to build the web card.
        val networkType = WebRequest.getNetworkState(this)
        if (networkType == 0) {
            //无网络连接
            Snacky.builder().setView(ivQrCode).setText(R.string.pleaseCheckNetwork).error().show()
            return
        } else {
            val web = UMWeb(url)
            val thumbImage: UMImage
            if (thumbImageUrl.isEmpty()) {
                thumbImage = UMImage(this, R.mipmap.logo_square)
            } else {
                thumbImage = UMImage(this, thumbImageUrl)
            }
            web.setThumb(thumbImage)
            web.setTitle(desc)//标题
            web.setDescription(subDesc)//描述
            // The when covers exactly the three enum values, so a new ShareDestination needs its
            // own branch here before it compiles.
            val umShareAction = ShareAction(this).setPlatform(when (shareDestination) {
                ShareDestination.WECHAT_FRIENDS -> SHARE_MEDIA.WEIXIN
                ShareDestination.WECHAT_CIRCLE -> SHARE_MEDIA.WEIXIN_CIRCLE
                ShareDestination.WECHAT_COLLECT -> SHARE_MEDIA.WEIXIN_FAVORITE
            })
                    .withMedia(web)
                    .setCallback(shareListener)
            umShareAction.share()
        }
    }

    /**
     * Receives start, result, cancel and error events from Umeng for every share started here. It
     * is created lazily, once per activity instance.
     */
    private val shareListener: UMShareListener by lazy {
        object : UMShareListener {
            override fun onResult(platform: SHARE_MEDIA) {

            }

            override fun onCancel(platform: SHARE_MEDIA) {

            }

            override fun onError(platform: SHARE_MEDIA, throwable: Throwable) {

            }

            override fun onStart(platform: SHARE_MEDIA) {

            }
        }
    }
//----------------------------------分享相关代码-------------------------------------------


}
