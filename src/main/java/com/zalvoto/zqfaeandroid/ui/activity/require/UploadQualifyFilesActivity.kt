/*
 * Lets a user gather photos of asset documents, tag them with document types and upload them
 * together. Photos come from TakePictureActivity or the system gallery, and each path first asks
 * for runtime permissions. If permission is denied, a dialog opens the system settings, and
 * onActivityResult checks again with codes 2000 or 2001 when the user comes back. Every image is
 * written under dirPath and held by filesDataAdapter, which fills the grid and later gives back
 * the list to upload. Submitting checks the choices, renames the files to their index, uploads
 * them behind a progress dialog, then stores the returned qualification state and opens the result
 * screen.
 */
package com.zalvoto.zqfaeandroid.ui.activity.require

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.UploadQualifyFilesItemAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.ChooseOrTakeAPictureDialog
import com.zalvoto.zqfaeandroid.component.dialog.UploadProgressDialog
import com.zalvoto.zqfaeandroid.component.permission.Action
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.camera.TakePictureActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.FileUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.saveBitmap
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.upload_qualify_files_activity.*

import java.io.File
import java.math.BigDecimal
import java.util.Date

class UploadQualifyFilesActivity : BaseActivity() {
    /**
     * Starts empty; addFile appends paths from the camera or gallery, getFiles supplies the upload
     * list and removeAllFiles clears it after a successful upload.
     */
    internal val filesDataAdapter by lazy { UploadQualifyFilesItemAdapter(this, JsonArray()) }
    /**
     * Index 0 (storage) is requested alone for the gallery; the camera path needs both entries.
     */
    private val permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
    /**
     * Both rationales call executor.execute() at once, so the permission request goes on without
     * showing the user any explanation first.
     */
    private val rationaleAll by lazy { Rationale { _, _, executor -> executor.execute() } }
    private val rationaleSto by lazy { Rationale { _, _, executor -> executor.execute() } }

    /**
     * Working folder for picked and captured images: it is handed to TakePictureActivity, prefixed
     * to returned file names, and deleted as a whole once an upload succeeds.
     */
    internal val dirPath by lazy {
        "${AppApplication.instance.fileDiskDir}${File.separator}tmp/UploadFiles/"
    }

    /**
     * List order defines the type numbers sent to the server: cbType0 is type 0, cbType7 is type
     * 7.
     */
    private val cbsType by lazy {
        arrayListOf<CheckBox>(cbType0, cbType1, cbType2, cbType3, cbType4, cbType5, cbType6, cbType7)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_qualify_files_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Codes 1000 and 1001 return images; 2000 and 2001 mark a return from the settings screen
     * opened by the denial dialogs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera screen reports success with result code 1000 and only sends a bare file name,
        // which is resolved against dirPath.
        if (requestCode == 1000 && resultCode == 1000) {
            try {
                val fileName = data?.getStringExtra("fileName") ?: ""
                if (fileName.isNotEmpty()) {
                    filesDataAdapter.addFile("$dirPath$fileName")
                }
            } catch (e: Exception) {
                R.string.invaildPhoto.toast(this)
            }
        } else if (requestCode == 1001) {
            // A cancelled gallery pick gives null data and is silently ignored.
            if (data != null) {
                try {
                    val uri = data.data
                    if (uri != null) {
                        // A millisecond timestamp names the copy, e.g. 20240101093015123.jpg, so
                        // repeated picks do not overwrite each other.
                        val createTime = Date().toDateStr("yyyyMMddHHmmssSSS")
                        val fileName = "$createTime.jpg"
                        // The picked image is decoded and re-saved into dirPath at quality 60, the
                        // same quality the camera screen is given, so gallery and camera files are
                        // stored the same way.
                        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                                .saveBitmap(this@UploadQualifyFilesActivity, dirPath, fileName, 60)
                        filesDataAdapter.addFile("$dirPath$fileName")
                    }
                } catch (e: Exception) {
                    R.string.invaildPhoto.toast(this)
                }
            }
        } else if (requestCode == 2000) {
            // Permission is checked again because the user may or may not have granted it in
            // settings; the tip is shown here, so the delayed call passes false to avoid a second
            // toast.
            if (AndPermission.hasPermission(this, permissions.toList())) {
                R.string.isOpenningCamera.toast(this)
                CommonUtil.delay(.6f) { onAllPermissionGranted(false) }
            } else {
                onOnePermissionDenied()
            }
        } else if (requestCode == 2001) {
            if (AndPermission.hasPermission(this, permissions[0])) {
                R.string.isOpenningAblum.toast(this)
                CommonUtil.delay(.6f) { onStoragePermissionGranted(false) }
            } else {
                onStoragePermissionDenied()
            }
        }
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.submitFinanceAssetFile)
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener { finish() }
        itvRight.setOnClickListener { AppApplication.instance.callCustomerService() }
    }

    private fun initViews() {
        // Registers this screen in the app-wide qualifyUserFlow collection.
        AppApplication.instance.qualifyUserFlow += this@UploadQualifyFilesActivity

        rvGrid.setHasFixedSize(true)
        // Three-column grid with scrolling turned off in both directions, so the grid never
        // scrolls on its own.
        val linearLayoutManager = object : GridLayoutManager(this, 3) {
            override fun canScrollVertically() = false
            override fun canScrollHorizontally() = false
        }.apply {
            orientation = RecyclerView.VERTICAL
        }
        rvGrid.layoutManager = linearLayoutManager
        rvGrid.isNestedScrollingEnabled = false
        rvGrid.adapter = filesDataAdapter

        seeInstruction.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            Intent(this, WebKitActivity::class.java).apply {
                putExtra("titleStr", getString(R.string.qualifyPictureExample))
                putExtra("url", "https://ucapp.example/app/pages/qpe/QualifyPictureExample.html")
            }.run { startActivity(this) }
        }

        clAdd.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // The nine-picture limit is checked against the app-wide picCount, not against the
            // adapter's current list.
            if (AppApplication.instance.picCount >= 9) {
                Snacky.builder().setActivity(this).setText(R.string.singleUserCanMaxUpload9Pictures)
                        .error().show()
                return@setOnClickListener
            }

            ChooseOrTakeAPictureDialog().apply {
                onKeyListener = (object : ChooseOrTakeAPictureDialog.SimpleKeyListener() {
                    override fun onTakePictureButton() {
                        openCamera()
                    }

                    override fun onPhotoAlbumButton() {
                        openAlbum()
                    }
                })
            }.show(supportFragmentManager)
        }

        // Checks run in a fixed order, and the first one that fails shows its error and stops: a
        // type must be chosen, then at least one picture, then the promise box must be ticked.
        llSubmit.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            val fileTypes = getChosenFileTypes()

            if (fileTypes.isEmpty()) {
                Snacky.builder().setView(llSubmit).setText(R.string.pleaseChooseFileType)
                        .error().show()
                return@setOnClickListener
            }

            val files = filesDataAdapter.getFiles()
            if (files == null || files.isEmpty()) {
                Snacky.builder().setView(llSubmit)
                        .setText(R.string.pleaseChooseSelectAtLeastOnePicture).error().show()
                return@setOnClickListener
            }

            if (!cbPromise.isChecked) {
                Snacky.builder().setView(llSubmit)
                        .setText(R.string.youHaveToCheckFilesAreAllTrue).error().show()
                return@setOnClickListener
            }

            submitFiles(files, fileTypes)
        }
    }

    private fun initData() {
        // If the extra is missing, getStringExtra returns null, the !! throws, the catch ignores
        // it and the default stays, so progress shows as zero.
        var leftQualifyProgressStr = "500000"
        try {
            leftQualifyProgressStr = intent.getStringExtra("leftQualifyProgress")!!
        } catch (ignore: Exception) {
        }
        val leftQualifyProgress = NumberUtil.format(leftQualifyProgressStr)
        // Progress done is 500000 minus what is left; e.g. left "120000" gives "380000".
        // BigDecimal keeps the subtraction exact for decimal strings.
        val qualifyProgressStr = BigDecimal(500000).subtract(BigDecimal(leftQualifyProgressStr)).toPlainString()
        val qualifyProgress = NumberUtil.format(qualifyProgressStr)
        tvAssetInfo.text = String.format(getString(R.string.qualifyProgress), qualifyProgress, leftQualifyProgress)
    }

    /**
     * showTip is true for direct grants and false after a return from settings, where the tip was
     * already shown.
     */
    private fun onAllPermissionGranted(showTip: Boolean = true) {
        if (showTip) R.string.isOpenningCamera.toast(this)
        Intent(this, TakePictureActivity::class.java).apply {
            putExtra("dirPath", dirPath)
            putExtra("quality", 60)
        }.run { startActivityForResult(this, 1000) }
        overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_slient)
    }

    private fun onOnePermissionDenied() {
        AppApplication.instance
                .generateCiDialog(getString(R.string.canNotAccessCameraAndStorage),
                        getString(R.string.grantCameraAndStoragePermission2Zqfae),
                        getString(R.string.toSet), getString(R.string.cancel),
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                // Opens the app's permission settings; the return comes back
                                // through onActivityResult as code 2000.
                                AndPermission.permissionSetting(this@UploadQualifyFilesActivity).execute(2000)
                            }
                        })
                .show(supportFragmentManager)
    }

    private fun onStoragePermissionGranted(showTip: Boolean = true) {
        if (showTip) R.string.isOpenningAblum.toast(this)
        // Opens the system image picker; the chosen image comes back as code 1001.
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001)
    }

    private fun onStoragePermissionDenied() {
        AppApplication.instance
                .generateCiDialog(getString(R.string.canNotAccessStorage),
                        getString(R.string.grantStoragePermission2Zqfae), getString(R.string.toSet),
                        getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        // The return from settings comes back through onActivityResult as code
                        // 2001.
                        AndPermission.permissionSetting(this@UploadQualifyFilesActivity).execute(2001)
                    }
                })
                .show(supportFragmentManager)
    }

    fun openCamera() {
        AndPermission.with(this).permission(permissions).rationale(rationaleAll)
                .onGranted(Action { onAllPermissionGranted() })
                .onDenied(Action { onOnePermissionDenied() })
                .start()
    }

    fun openAlbum() {
        AndPermission.with(this).permission(permissions[0]).rationale(rationaleSto)
                .onGranted(Action { onStoragePermissionGranted() })
                .onDenied(Action { onStoragePermissionDenied() })
                .start()
    }

    /**
     * Builds a semicolon-separated list of checked indexes; e.g. boxes 0, 2 and 5 give "0;2;5;",
     * trimmed to "0;2;5". It returns an empty string when none are checked.
     */
    private fun getChosenFileTypes(): String {
        var ret = ""
        cbsType.forEachIndexed { index, it -> if (it.isChecked) ret += "$index;" }
        return if (ret.isNotEmpty()) ret.substringBeforeLast(";") else ret
    }

    private fun submitFiles(files: List<File>, fileTypes: String) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            Snacky.builder().setView(llSubmit).setText(R.string.pleaseLoginFirst).error().show()
            return
        }

        // Files are renamed to their index before upload
        val newFileList = arrayListOf<File>()
        // Each file is renamed in place to its list index, and a new File object for that name is
        // built, because the old paths no longer exist.
        files.forEachIndexed { index, file ->
            FileUtil.modifyFileName(file.absolutePath, "$index.jpg")
            newFileList += File("${file.parent}${File.separator}$index.jpg")
        }

        val uploadProgressDialog = UploadProgressDialog().apply {
            arguments = Bundle().apply {
                putString("uploadMessage", this@UploadQualifyFilesActivity.getString(R.string.uploadingWithArgs))
                // The max is 101 while upload progress is scaled to at most 100, so the bar only
                // fills completely when onSuccess sets 101 after the server has answered.
                putInt("max", 101)
            }
        }
        uploadProgressDialog.show(supportFragmentManager)

        val apiParams = hashMapOf<String, String>().apply {
            put("account", userInfo.account)
            put("fileTypes", fileTypes)
            put("fileCount", newFileList.size.toString())
        }

        // The upload starts a moment after the dialog is shown; progress arrives as a fraction and
        // is scaled to a percentage.
        CommonUtil.delay(.26f) {
            WebRequest.upload(apiParams, newFileList, "uc/uploadFiles",
                    onProgress = { uploadProgressDialog.setProgress((it * 100).toInt()) },
                    onSuccess = {
                        uploadProgressDialog.setProgress(101)
                        val retItem = it[0].jsonObjectValue()
                        uploadFileSuccess(retItem.intValue("isQualified"), retItem.intValue("qualifiedPicCount"))
                    },
                    onError = { s: Int, m: String ->
                        uploadFileError(m); uploadProgressDialog.dismissAllowingStateLoss()
                    },
                    onNetError = { e ->
                        uploadFileError(getString(R.string.networkIsDown))
                        uploadProgressDialog.dismissAllowingStateLoss()
                    })
        }
    }

    /**
     * Copies the server's qualification result into the cached user info and assigns it back to
     * AppApplication.instance.userInfo.
     */
    internal fun uploadFileSuccess(isQualified: Int, qualifiedPicCount: Int) {
        AppApplication.instance.userInfo?.apply {
            this.isQualified = isQualified
            this.qualifiedPicCount = qualifiedPicCount
            AppApplication.instance.userInfo = this
        }

        AppApplication.instance
                .generateCiDialog(getString(R.string.uploadSuccess),
                        getString(R.string.uploadSuccessTip), getString(R.string.iKnow),
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        // Clearing the folder and the adapter together keeps the grid from
                        // pointing at deleted files.
                        val file = File(dirPath)
                        if (file.exists()) file.deleteRecursively()
                        filesDataAdapter.removeAllFiles()
                        CommonUtil.delay(.1f) {
                            // FLAG_ACTIVITY_CLEAR_TOP brings the result screen forward and clears
                            // any activities stacked above an existing instance of it.
                            startActivity(Intent(this@UploadQualifyFilesActivity, QualifyUserResultActivity::class.java)
                                    .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
                        }
                    }
                })
                .show(supportFragmentManager)
    }

    /**
     * Server errors and network failures both end here, shown next to the submit button, while the
     * caller closes the progress dialog.
     */
    internal fun uploadFileError(errMsg: String) {
        Snacky.builder().setView(llSubmit).setText(errMsg).error().show()
    }
}
