/*
 * Shows an about-us screen that displays the installed version name, asks the server in the
 * background whether a newer version exists, and lets the user update from the version row. The
 * update path runs updateApp for storage permission, then onPermissionGranted for the
 * install-unknown-apps check on Android O and later, then checkNetworkState, then downloadApp,
 * which reuses or creates a download task and installs the file when it finishes. hasNewVersion
 * and downloadUrl are filled by the server reply in initData and read by the click handlers and
 * onDestroy, so an update tap before the reply arrives is treated as already newest. Settings
 * screens opened for permissions come back through onActivityResult, which resumes the flow at the
 * step that sent the user away.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.DownloadProgressDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.permission.RequestExecutor
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadInfo
import com.zalvoto.zqfaeandroid.http.ok.okserver.listener.DownloadListener
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import de.mateware.snacky.Snacky

import kotlinx.android.synthetic.main.about_us_activity.*

import java.io.File

class AboutUsActivity : BaseActivity() {

    // ---------------------------------------------------------------------------
    // 字段
    // ---------------------------------------------------------------------------

    private var hasNewVersion: Boolean = false
    /**
     * Stays empty unless the server reports a new version; the version row refuses to update while
     * it is empty, and downloadApp, onDestroy and the browser fallback all match or open tasks by
     * this exact string.
     */
    private var downloadUrl: String = ""
    /**
     * 检查权限的相关
     */
    private val rationale: Rationale by lazy {
        // Calls execute straight away, so the permission request goes on without showing the user
        // any explanation first.
        object : Rationale {
            override fun showRationale(context: Context, permissions: MutableList<String>, executor: RequestExecutor) {
                executor.execute()
            }
        }
    }

    // ---------------------------------------------------------------------------
    // 生命周期钩子
    // ---------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews must come after setContentView because the synthetic view references resolve
        // against the inflated layout; initData then fills the version text and starts the update
        // check.
        setContentView(R.layout.about_us_activity)
        initTitle()
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 1000 comes from the app-settings screen opened by onPermissionDenied, so
        // the storage permission is checked again on return and the granted or denied branch is
        // rerun.
        if (requestCode == 1000) {
            if (AndPermission.hasPermission(this@AboutUsActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        } else if (requestCode == 2000) {
            // 对应@updateApp（）中进入权限管理界面的操作
            updateApp()
        }
    }

    override fun onDestroy() {
        // Drops this activity's listener from the task for the current URL so that a download
        // still running after the screen closes does not report into a destroyed activity; the
        // task itself stays in the manager.
        WebRequest.downloadManager.allTask?.firstOrNull { downloadUrl == it.url }?.listener = null
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------
    // 界面初始化
    // ---------------------------------------------------------------------------

    private fun initTitle() {
        tvTitle.text = getString(R.string.aboutUs)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        // Runs after the view is laid out; the logo gets 70 percent of the screen width and an
        // eighth of that as height, so a 1080-pixel-wide screen gives 756 by 94.5, truncated to
        // 94.
        tvAboutUsLogo.post {
            val width = ScreenUtil.getScreenWidth(this@AboutUsActivity) * 0.7f

            val layoutParams = LinearLayout.LayoutParams(width.toInt(), (width / 8).toInt())
            layoutParams.gravity = Gravity.CENTER
            layoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.edgeLargest)
            layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.edgeBiggest)

            tvAboutUsLogo.layoutParams = layoutParams
            tvAboutUsLogo.requestLayout()
        }
        // A tap that CommonUtil.isFastDoubleClick flags is ignored, here and in the other two
        // rows.
        llCallCustomerService.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.callCustomerService()
        }
        llKnowUs.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onKnowUsClickHandler()
        }
        llCurrentVersion.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            // Three outcomes: a known new version with a URL starts the update flow, a new version
            // without a URL shows an error, and anything else, including a tap before the check
            // reply arrives, reports the newest version.
            if (hasNewVersion) {
                if (downloadUrl.isNotEmpty()) {
                    updateApp()
                } else {
                    Snacky.builder()
                            .setView(tvAboutUsLogo)
                            .setText(R.string.newVersionDownloadUrlIsWrong)
                            .error().show()
                }
            } else {
                Snacky.builder()
                        .setView(tvAboutUsLogo)
                        .setText(R.string.alreadyNewestVersion)
                        .success().show()
            }
        }
    }

    // ---------------------------------------------------------------------------
    // 数据初始化
    // ---------------------------------------------------------------------------

    private fun initData() {
        // 显示版本号
        val versionCode = PackageUtil.getVersionCode(this@AboutUsActivity)
        // Only the version name is shown; the version code is what gets sent to the server.
        val versionName = PackageUtil.getVersionName(this@AboutUsActivity)
        tvVersionTip.text = versionName

        // The update check runs after a short delay through CommonUtil.delay, and only the first
        // element of the reply array is read.
        CommonUtil.delay(0.26f) {
            val param = "{'versionCode' : $versionCode, 'type' : '0', 'toNewest' : '1'}"
            // hasNewVersion becomes true only when the field equals 1, and the new-version tag is
            // shown or hidden to match.
            WebRequest.post(param, "cr/checkUpdate", onSuccess = { data ->
                val first = data.get(0).jsonObjectValue()

                this@AboutUsActivity.hasNewVersion = first.intValue("hasNewVersion") == 1

                tvHasNewVersionTag.visibility = if (hasNewVersion) View.VISIBLE else View.GONE

                if (hasNewVersion) {
                    downloadUrl = first.jsonObjectValue("newVersionInfo").stringValue("downloadUrl")
                }
            })
        }
    }

    // ---------------------------------------------------------------------------
    // 业务逻辑
    // ---------------------------------------------------------------------------

    private fun onKnowUsClickHandler() {
        val titleStr = getString(R.string.apkName)

        // Opens the about page in WebKitActivity, using the app name as both title and share
        // description and turning sharing on.
        val intent = Intent(this@AboutUsActivity, WebKitActivity::class.java)
        intent.putExtra("titleStr", titleStr)
        intent.putExtra("url", "https://www.company.example/about/aboutUs.html")
        intent.putExtra("desc", titleStr)
        intent.putExtra("subDesc", getString(R.string.aboutUsDescription))
        intent.putExtra("share", true)

        startActivity(intent)
    }

    /**
     * Entry to the update flow; it is also rerun from onActivityResult after the
     * install-unknown-apps settings screen returns with code 2000, which restarts the chain from
     * the storage check.
     */
    private fun updateApp() {
        // 跳转更新
        AndPermission.with(this)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale(rationale)
                .onGranted {
                    // Storage permission are allowed.
                    onPermissionGranted()
                }
                .onDenied {
                    // Storage permission are not allowed.
                    onPermissionDenied()
                }
                .start()
    }

    /**
     * Second gate: on Android O and later a missing install-unknown-apps grant shows a dialog and
     * stops here, and the flow resumes only through onActivityResult code 2000.
     */
    private fun onPermissionGranted() {
        // 获取新版权限，是否可以允许安装未知来源应用
        if (!checkHasPermission2InstallUnknownApk()) return
        // 检测网络状态
        checkNetworkState()
    }

    private fun onPermissionDenied() {
        // Offers two ways out: confirm opens the app's permission settings with request code 1000
        // so onActivityResult rechecks, and cancel hands downloadUrl to a browser instead of
        // downloading in-app.
        val ciDialog: CenterInfoDialog = AppApplication.instance.generateCiDialog(
                getString(R.string.canNotAccessStorage),
                getString(R.string.grantStoragePermission2Zqfae),
                getString(R.string.toSet),
                getString(R.string.useBrowserDownload),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        AndPermission.permissionSetting(this@AboutUsActivity)
                                .execute(1000)
                    }

                    override fun onCancelButton() {
                        super.onCancelButton()
                        browserOpenUrl(downloadUrl)
                    }
                })
        ciDialog.show(supportFragmentManager)
    }

    private fun checkHasPermission2InstallUnknownApk(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val packageManager = this@AboutUsActivity.packageManager
            // canRequestPackageInstalls exists from Android O; below that the method returns true
            // without any check.
            val haveInstallPermission = packageManager.canRequestPackageInstalls()
            if (!haveInstallPermission) {
                val ciDialog: CenterInfoDialog = AppApplication.instance.generateCiDialog(
                        getString(R.string.installApkNeedPermission),
                        confirm = getString(R.string.toSet),
                        cancel = getString(R.string.cancel),
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                // 跳激活设置
                                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                                // Code 2000 makes onActivityResult call updateApp, so the whole
                                // permission chain is rechecked whether or not the user granted
                                // the setting.
                                startActivityForResult(intent, 2000)
                            }
                        })
                ciDialog.show(supportFragmentManager)
                return false
            }
        }
        return true
    }

    private fun browserOpenUrl(url: String) {
        // Hands the URL to whatever app handles ACTION_VIEW for it.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * 检查当前网络状态
     */
    private fun checkNetworkState() {
        val networkType = WebRequest.getNetworkState(this@AboutUsActivity)
        // Type 0 shows a network error and starts nothing, type 1 asks for confirmation before
        // downloadApp, and any other value downloads at once.
        when (networkType) {
            0 -> {
                Snacky.builder()
                        .setView(llCurrentVersion)
                        .setText(R.string.pleaseCheckNetwork)
                        .error().show()
            }
            1 -> {
                val ciDialog: CenterInfoDialog = AppApplication.instance.generateCiDialog(
                        getString(R.string.networkWarningContinueOrNot),
                        confirm = getString(R.string.goOn),
                        cancel = getString(R.string.cancel),
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                // 继续下载
                                downloadApp()
                            }
                        })

                ciDialog.show(supportFragmentManager)
            }
            else -> {
                downloadApp()
            }
        }
    }

    /**
     * 检查以前是否有进行中的下载任务
     * 如果有，则复用该任务并设置监听
     * 如果没有，则新建
     */
    private fun downloadApp() {
        val allTasks = WebRequest.downloadManager.allTask
        val downloadTask = allTasks?.filter { it.url == downloadUrl }
        // Only the first task whose URL matches is reused; a null task list is treated the same as
        // no match.
        val task = if (downloadTask != null && downloadTask.isNotEmpty()) downloadTask[0] else null
        var progress = 0
        var filename = getFileNameFromUrl(downloadUrl)
        
        if (task != null) {
            // Task progress is a fraction, so 0.42 becomes 42 on the dialog's 0 to 100 scale, and
            // the task's own file name replaces the one derived from the URL so the install path
            // matches what the task wrote.
            progress = (task.progress * 100).toInt()
            filename = task.fileName
        }

        val dpd = DownloadProgressDialog()
        val bundle = Bundle()
        bundle.putString("downloadMessage", getString(R.string.downloadingWithArgs))
        bundle.putInt("max", 100)
        bundle.putInt("progress", progress)
        dpd.arguments = bundle
        dpd.show(supportFragmentManager)

        val downloadListener = object : DownloadListener() {
            override fun onProgress(downloadInfo: DownloadInfo?) {
                progress = ((downloadInfo?.progress ?: 0f) * 100).toInt()
                dpd.setProgress(progress)
            }

            override fun onFinish(downloadInfo: DownloadInfo?) {
                // Every task is removed, not only this one, so the next call to downloadApp finds
                // no task to reuse.
                WebRequest.downloadManager.removeAllTask()

                // The install path is the application's fileDiskDir joined with the file name,
                // passed with the file provider authority; a true result schedules the app to exit
                // after a short delay, a false one goes to onError.
                val result = PackageUtil.installApp(this@AboutUsActivity,
                        "com.zalvoto.zqfaeandroid.fileProvider",
                        AppApplication.instance.fileDiskDir + File.separator + filename)

                if (result) {
                    CommonUtil.delay(0.36f) {
                        AppApplication.instance.exit()
                    }
                } else {
                    // The downloaded file is missing, as after a failed download.
                    onError(downloadInfo, null, null)
                }
            }

            override fun onError(downloadInfo: DownloadInfo?, errorMsg: String?, e: Exception?) {
                // dismissAllowingStateLoss is used because this callback can arrive after the
                // activity has saved its state, where a plain dismiss would throw.
                dpd.dismissAllowingStateLoss()

                Snacky.builder()
                        .setActivity(this@AboutUsActivity)
                        .setDuration(0)
                        .setText(getString(R.string.downloadNewVersionFailedPleaseRetryAfterCheck))
                        .error().show()
            }
        }

        // A new task is named from the URL's last path segment, and either branch then calls
        // startAllTask, which starts every task in the manager rather than just this one.
        if (task == null) {
            WebRequest.downloadManager.addTask(filename, downloadUrl, OkGo.get(downloadUrl), downloadListener)
        } else {
            task.listener = downloadListener
        }

        // 开始任务
        WebRequest.downloadManager.startAllTask()
    }

    private fun getFileNameFromUrl(downloadUrl: String): String {
        // Takes everything after the last slash, so a URL ending in /files/app-2.apk yields
        // app-2.apk; with no slash lastIndexOf gives -1, the index becomes 0 and the whole string
        // is returned.
        val index = downloadUrl.lastIndexOf("/") + 1
        return downloadUrl.substring(index)
    }
}
