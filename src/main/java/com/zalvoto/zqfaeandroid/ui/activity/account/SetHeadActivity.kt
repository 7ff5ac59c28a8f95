/*
 * Lets a logged-in user replace their head image by picking a gallery photo or taking a new one,
 * then cropping and uploading it. Each button first asks for permissions through AndPermission; a
 * grant launches the gallery picker (request 1001) or TakePictureActivity (1000), and a denial
 * offers a dialog that opens the settings screen (2000 or 2001). Every result comes back through
 * onActivityResult, which locates or writes the source file under dirPath and calls startCrop
 * (3000); the cropped file is then sent by uploadHeadImage. dirPath is shared with the camera and
 * crop screens, and the whole folder is deleted after a successful upload.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.camera.CropPictureForHeadActivity
import com.zalvoto.zqfaeandroid.ui.activity.camera.TakePictureActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.saveBitmap
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.io.File
import java.util.Date

/**
 * @className 设置头像活动
 *
 **/
class SetHeadActivity : BaseActivity() {

    /**
     * Index 0 (storage) is requested alone for the album, and the full array for the camera, so
     * the order of these entries matters.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    /**
     * Calls executor.execute() straight away, so the request goes on with no explanation shown in
     * between.
     */
    private val rationaleAll: Rationale by lazy {
        Rationale { context, ds, executor ->
            executor.execute()
        }
    }

    private val rationaleSto: Rationale by lazy {
        Rationale { context, data, executor ->
            executor.execute()
        }
    }
    /**
     * Ends with a separator so file names can be appended directly, e.g. "a.jpg" gives
     * ".../tmp/Head/a.jpg".
     */
    internal val dirPath: String by lazy { AppApplication.instance.fileDiskDir + File.separator + "tmp/Head/" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the init calls, which look up views in this layout.
        setContentView(R.layout.set_head_activity)

        this.initTitle()
        this.initViews()
        // Runs last and may finish the activity at once when no user is logged in.
        this.initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val activity = this@SetHeadActivity
        // The camera screen reports success with result code 1000 and the saved file's name in
        // "fileName"; an empty name ends the flow without cropping.
        if (requestCode == 1000 && resultCode == 1000) {
            if (data != null) {
                try {
                    val headOriFileName = data.getStringExtra("fileName") ?: ""
                    val hasOri = headOriFileName.isNotEmpty()
                    if (hasOri) {
                        startCrop(headOriFileName)
                    }
                } catch (e: Exception) {
                    R.string.invaildPhoto.toast(activity)
                }
            }
        } else if (requestCode == 1001) {
            if (data != null) {
                try {
                    val uri = data.data
                    if (uri != null) {
                        // The pattern gives a 17-digit, millisecond-based name, so each pick gets
                        // its own file.
                        val nowStr = Date().toDateStr("yyyyMMddHHmmssSSS")
                        val headOriFileName = nowStr + ".jpg"
                        // use closes the stream even if decoding throws, and the catch below turns
                        // any failure into the invalid-photo toast.
                        var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                        bitmap.saveBitmap(activity, dirPath, headOriFileName, 90)
                        startCrop(headOriFileName)
                    }
                } catch (e: Exception) {
                    R.string.invaildPhoto.toast(activity)
                }
            }
        } else if (requestCode == 2000) {
            if (AndPermission.hasPermission(activity, permissions.toList())) {
                R.string.isOpenningCamera.toast(activity)
                // The 0.6 s delay lets the toast appear first, and showTip is false so the same
                // toast is not shown twice.
                CommonUtil.delay(0.6f) {
                    this@SetHeadActivity.onAllPermissionGranted(false)
                }
            }
            else {
                this@SetHeadActivity.onOnePermissionDenied()
            }
        } else if (requestCode == 2001) {
            if (AndPermission.hasPermission(activity, permissions[0])) {
                R.string.isOpenningAblum.toast(activity)
                CommonUtil.delay(0.6f) {
                    this@SetHeadActivity.onStoragePermissionGranted(false)
                }
            }
            else {
                this@SetHeadActivity.onStoragePermissionDenied()
            }
        } else if (requestCode == 3000 && resultCode == 1000) {
            if (data != null) {
                try {
                    val headNewFileName = data.getStringExtra("headNewFileName")
                        ?: ""
                    val head = File(dirPath + headNewFileName)
                    this.uploadHeadImage(head)
                } catch (e: Exception) {
                    R.string.cropPictureFailed.toast(activity)
                }
            }
        }
    }

    private fun initTitle() {
        val tvTitle: TextView = this.findViewById(R.id.tvTitle)
        tvTitle.text = getString(R.string.head)

        val itvLeft: IconTextView = this.findViewById(R.id.itvLeft)
        itvLeft.setOnClickListener {
            this@SetHeadActivity.finish()
        }
    }

    private fun initViews() {
        val llChoosePicture: LinearLayout = this.findViewById(R.id.llChoosePicture)
        llChoosePicture.setOnClickListener {
            // Ignores a second tap that comes too soon, so two pickers or permission requests are
            // not started.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            this@SetHeadActivity.onChoosePictureClickHandler()
        }

        val llTakePicture: LinearLayout = this.findViewById(R.id.llTakePicture)
        llTakePicture.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            this@SetHeadActivity.onTakePictureClickHandler()
        }
    }

    private fun initData() {
        val activity = this@SetHeadActivity
        // Every later step, including the upload, needs userInfo, so the screen closes at once
        // without it.
        val hasLogged = AppApplication.instance.userInfo != null
        if (!hasLogged) {
            R.string.pleaseLoginFirst.toast(activity)
            activity.finish()
            return
        }
        val sdvHead: SimpleDraweeView = activity.findViewById(R.id.sdvHead)
        // Passes false here, while the upload success path passes true.
        AppApplication.instance.setUserHeader(sdvHead, false)
    }

    private fun onChoosePictureClickHandler() {
        AndPermission.with(this)
                .permission(permissions[0])
                .rationale(rationaleSto)
                .onGranted {
                    this@SetHeadActivity.onStoragePermissionGranted()
                }
                .onDenied {
                    this@SetHeadActivity.onStoragePermissionDenied()
                }.start()
    }

        private fun onTakePictureClickHandler() {
        AndPermission.with(this)
                .permission(permissions)
                .rationale(rationaleAll)
                .onGranted {
                    this@SetHeadActivity.onAllPermissionGranted()
                }
                .onDenied {
                    this@SetHeadActivity.onOnePermissionDenied()
                }.start()
    }

    private fun onStoragePermissionGranted(showTip: Boolean = true) {
        if (showTip) R.string.isOpenningAblum.toast(this@SetHeadActivity)
        // The picked URI comes back under request 1001.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 1001)
    }

    private fun onStoragePermissionDenied() {
        val activity = this@SetHeadActivity
        // Confirming opens the permission settings with code 2001, so returning from them lands in
        // the recheck in onActivityResult.
        val dialog = AppApplication.instance.generateCiDialog(
                activity.getString(R.string.canNotAccessStorage),
                activity.getString(R.string.grantStoragePermission2Zqfae),
                activity.getString(R.string.toSet),
                activity.getString(R.string.cancel),
                false,
                object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        AndPermission.permissionSetting(activity).execute(2001)
                    }
                }
        )
        val fragmentManager = activity.supportFragmentManager
        dialog.show(fragmentManager)
    }

    private fun onAllPermissionGranted(showTip: Boolean = true) {
        if (showTip) R.string.isOpenningCamera.toast(this@SetHeadActivity)
        val intent = Intent(this@SetHeadActivity, TakePictureActivity::class.java)
        intent.putExtra("dirPath", dirPath)
        // Uses quality 90, the same as the gallery save and the crop step.
        intent.putExtra("quality", 90)
        this.startActivityForResult(intent, 1000)
        // Slides the camera screen up from the bottom.
        this.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_slient)
    }

    private fun onOnePermissionDenied() {
        val activity = this@SetHeadActivity
        val dialog = AppApplication.instance.generateCiDialog(
                activity.getString(R.string.canNotAccessCameraAndStorage),
                activity.getString(R.string.grantCameraAndStoragePermission2Zqfae),
                activity.getString(R.string.toSet),
                activity.getString(R.string.cancel),
                false,
                object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        AndPermission.permissionSetting(activity).execute(2000)
                    }
                }
        )
        val fragmentManager = activity.supportFragmentManager
        dialog.show(fragmentManager)
    }

    private fun startCrop(headOriFileName: String) {
        val intent = Intent(this, CropPictureForHeadActivity::class.java)
        // Clears any activities above an existing crop screen in the task, so only one crop screen
        // stays open.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("dirPath",dirPath)
        intent.putExtra("headOriFileName", headOriFileName)
        intent.putExtra("quality", 90)
        this.startActivityForResult(intent, 3000)
    }

    private fun uploadHeadImage(head: File) {
        val activity = this@SetHeadActivity
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(activity)
            return
        }
        // Sends the account as a form field with the single image file; onNetError maps a
        // transport failure to code -999 so it goes through the same error display.
        WebRequest.upload(
                hashMapOf("account" to userInfo.account),
                arrayListOf(head),
                "uc/uploadHeadImage",
                activity.supportFragmentManager,
                onSuccess = { responseJA: JsonArray ->
                    userInfo.hasHeadImage = true
                    AppApplication.instance.userInfo = userInfo
                    val sdvHead: SimpleDraweeView = activity.findViewById(R.id.sdvHead)
                    AppApplication.instance.setUserHeader(sdvHead, true)
                    val dir = File(dirPath)
                    if (dir.exists()) {
                        // Removes the original and cropped files together; this happens only on
                        // success, so a retry after an error still finds its file.
                        dir.deleteRecursively()
                    }
                    CommonUtil.delay(0.16f) {
                        // Delays the toast by 0.16 s, after the header view has been refreshed.
                        R.string.headImageModifySuccess.toast(activity)
                    }
                },
                onError = { errorCode: Int, message: String ->
                    activity.uploadHeadImageError(head, errorCode, message)
                },
                onNetError = { error: Exception? ->
                    val tip = error?.localizedMessage ?: ""
                    activity.uploadHeadImageError(head, -999, tip)
                }
        )
    }

    private fun uploadHeadImageError(head: File, code: Int, msg: String) {
            val activity = this@SetHeadActivity
            // Only code 1510 shows the server's own message; any other code, -999 included, shows
            // the generic failure text.
            val tip = if (code == 1510) msg else getString(R.string.uploadHeadImageFailed)
            // The snackbar stays until dismissed and is anchored to the choose-picture row.
            Snacky.builder()
                .setView(this.findViewById(R.id.llChoosePicture))
                .setText(tip)
                .setDuration(Snacky.LENGTH_INDEFINITE)
                .setActionText(R.string.retry)
                .setActionClickListener {
                    // Retries with the same file, which a failed upload leaves in dirPath.
                    activity.uploadHeadImage(head)
                }
                .error()
                .show()
    }
}
