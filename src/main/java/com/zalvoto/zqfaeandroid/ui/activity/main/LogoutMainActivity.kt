/*
 * Runs the main screen shown when no user is signed in, and drives the in-app update flow. The
 * screen has a four-tab bottom bar linked to a ViewPager of four fragments. The tab icon lists,
 * the RadioButton list and the page list share index order: home, finance, discover, mine. Each
 * onResume checks for user info and, if present, replaces this task with LoginMainActivity.
 * updateApp stores the URL and the canCancel flag. It then chains a storage-permission request, an
 * unknown-app-install check, a network check and finally downloadApp. Settings screens opened with
 * request codes 1000 and 2000 re-enter that chain through onActivityResult.
 */
package com.zalvoto.zqfaeandroid.ui.activity.main

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.DownloadProgressDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.view.NoScrollViewPager
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.http.ok.okgo.OkGo
import com.zalvoto.zqfaeandroid.http.ok.okserver.download.DownloadInfo
import com.zalvoto.zqfaeandroid.http.ok.okserver.listener.DownloadListener
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LoDiscoverFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LoFinanceFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LoHomePageFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LoMineFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.io.File

class LogoutMainActivity : BaseActivity() {

    /**
     * Holds the result of the last onResume check: true when LoginMainActivity was just launched
     * because user info existed.
     */
    var changeMainActivityRes = false
    /**
     * Starts at 0 to match the tab that initViews checks by hand; toPage compares against it to
     * skip redundant switches.
     */
    private var currentPageIndex = 0
    /**
     * With the initial 0, the first back press always counts as a first press, because the elapsed
     * time is far above 2000 ms.
     */
    private var pressBackTimestamp = 0L//点击返回键时的时间戳，实现按两次返回键才退出

    /**
     * Filled in initViews in tab order, so index i must match rbTabs[i] and
     * tabIconNormalDrawables[i].
     */
    private val tabIconSelectDrawables: ArrayList<Drawable> by lazy { ArrayList<Drawable>() }

    private val tabIconNormalDrawables: ArrayList<Drawable> by lazy { ArrayList<Drawable>() }

    private val tabSelectColor: Int by lazy {
        ContextCompat.getColor(this@LogoutMainActivity, R.color.primaryDark)
    }

    private val tabNormalColor: Int by lazy {
        ContextCompat.getColor(this@LogoutMainActivity, R.color.textColorLight)
    }

    /**
     * Index i here is the same page index that toPage and the RadioGroup listener use.
     */
    private val rbTabs: ArrayList<RadioButton> by lazy { ArrayList<RadioButton>() }

    /**
     * Order sets the ViewPager positions; the adapter returns these same fragment instances rather
     * than creating new ones.
     */
    private val pages: ArrayList<BaseFragment> by lazy { ArrayList<BaseFragment>() }
    private val loHomePage: LoHomePageFragment by lazy { LoHomePageFragment() }
    private val loFinance: LoFinanceFragment by lazy { LoFinanceFragment() }
    private val loDiscover: LoDiscoverFragment by lazy { LoDiscoverFragment() }
    private val loMine: LoMineFragment by lazy { LoMineFragment() }

    /**
     * 下载链接和变量
     */
    private var canCancel = false
    /**
     * An empty value means no update is pending: downloadApp and updateApp return early, and the
     * denied dialog skips the browser fallback.
     */
    private var downloadUrl = ""
    /**
     * The Rationale calls executor.execute() at once, so the permission request goes on without
     * showing any explanation.
     */
    private val rationale: Rationale by lazy {
        Rationale { _, _, executor ->
            executor.execute()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logout_main_activity)

        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1000 comes back from the app permission settings page and re-checks storage permission;
        // 2000 comes back from the unknown-sources page and restarts the whole update chain with
        // the stored URL and flag.
        when (requestCode) {
            //应用设置界面设置后返回的结果代码
            1000 -> if (AndPermission.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
            //手机上安装未知应用的权限返回结果
            2000 -> updateApp(downloadUrl, canCancel)
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so a login finished on another screen moves the user to the
        // signed-in UI as soon as this screen returns.
        changeMainActivityRes = change2LoginMainActivity()
    }

    override fun onDestroy() {
        // Clears the listener of the task for the current URL, so progress callbacks stop reaching
        // this activity's dialog; the task is not removed here.
        WebRequest.getDownloadManager().allTask?.firstOrNull { downloadUrl == it.url }?.listener = null
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the ACTION_UP of the back key counts. Example: a press at t=5000 shows the toast
        // and is consumed; a press at t=6500 is 1500 ms later, which is not above 2000, so default
        // handling closes the screen.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            if (System.currentTimeMillis() - pressBackTimestamp > 2000) {
                R.string.pressBackAgain2Exit.toast(this)
                pressBackTimestamp = System.currentTimeMillis()
                true
            } else {
                super.onKeyUp(keyCode, event)
            }
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    @Suppress("DEPRECATION")
    private fun initViews() {
        val homePageNormal = ContextCompat.getDrawable(this, R.mipmap.homepage_normal)
        val financeNormal = ContextCompat.getDrawable(this, R.mipmap.finance_normal)
        val discoverNormal = ContextCompat.getDrawable(this, R.mipmap.discover_normal)
        val mineNormal = ContextCompat.getDrawable(this, R.mipmap.mine_normal)
        val homePageSelect = ContextCompat.getDrawable(this, R.mipmap.homepage_select)
        val financeSelect = ContextCompat.getDrawable(this, R.mipmap.finance_select)
        val discoverSelect = ContextCompat.getDrawable(this, R.mipmap.discover_select)
        val mineSelect = ContextCompat.getDrawable(this, R.mipmap.mine_select)

        // If any of the eight icons fails to load, the screen shows a toast and closes instead of
        // building tabs with missing icons.
        when {
            homePageNormal == null || financeNormal == null || discoverNormal == null || mineNormal == null
                    || homePageSelect == null || financeSelect == null || discoverSelect == null || mineSelect == null -> {
                R.string.loadResourceFailed.toast(this)
                finish()
            }
            else -> {
                tabIconNormalDrawables.add(homePageNormal)
                tabIconNormalDrawables.add(financeNormal)
                tabIconNormalDrawables.add(discoverNormal)
                tabIconNormalDrawables.add(mineNormal)

                tabIconSelectDrawables.add(homePageSelect)
                tabIconSelectDrawables.add(financeSelect)
                tabIconSelectDrawables.add(discoverSelect)
                tabIconSelectDrawables.add(mineSelect)

                // setCompoundDrawables draws with each drawable's own bounds, so every icon needs
                // a square tabIconSize box before use.
                val drawableSize = resources.getDimension(R.dimen.tabIconSize).toInt()
                for (i in tabIconSelectDrawables.indices) {
                    tabIconSelectDrawables[i].setBounds(0, 0, drawableSize, drawableSize)
                    tabIconNormalDrawables[i].setBounds(0, 0, drawableSize, drawableSize)
                }

                rbTabs.add(findViewById(R.id.rbTabHomePage))
                rbTabs.add(findViewById(R.id.rbTabFinance))
                rbTabs.add(findViewById(R.id.rbTabInfo))
                rbTabs.add(findViewById(R.id.rbTabMine))

                // Tab 0 is styled by hand because toPage(0) returns early while currentPageIndex
                // is already 0.
                rbTabs[0].setCompoundDrawables(null, tabIconSelectDrawables[0], null, null)
                rbTabs[0].setTextColor(tabSelectColor)
                rbTabs[0].isChecked = true
                // Unselected tabs keep their layout text colour until the first real toPage call
                // sets tabNormalColor.
                for (i in 1 until rbTabs.size) {
                    rbTabs[i].setCompoundDrawables(null, tabIconNormalDrawables[i], null, null)
                }

                val rgMainTabs = findViewById<RadioGroup>(R.id.rgMainTabs)
                // toPage sets isChecked again, which fires this listener once more; by then
                // currentPageIndex already equals the target, so the second call returns at once.
                rgMainTabs.setOnCheckedChangeListener { _, checkedId ->
                    when (checkedId) {
                        R.id.rbTabHomePage -> toPage(0)
                        R.id.rbTabFinance -> toPage(1)
                        R.id.rbTabInfo -> toPage(2)
                        R.id.rbTabMine -> toPage(3)
                    }
                }

                pages.add(loHomePage)
                pages.add(loFinance)
                pages.add(loDiscover)
                pages.add(loMine)

                val vpMain = findViewById<NoScrollViewPager>(R.id.vpMain)
                vpMain.setNoScroll(true)
                // With four pages the limit is 3, so all pages stay created;
                // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible one.
                vpMain.offscreenPageLimit = pages.size - 1
                vpMain.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getItem(position: Int) = pages[position]
                    override fun getCount() = pages.size
                }

                // The caller may pass "pageIndex" in the intent; if reading the extra throws, the
                // screen falls back to 0.
                var pageIndex = 0
                try {
                    pageIndex = intent.getIntExtra("pageIndex", 0)
                } catch (e: Exception) {
                }
                toPage(pageIndex)
            }
        }
    }

    /**
     * 切换到登录主界面
     */
    private fun change2LoginMainActivity(): Boolean {
        // Non-null user info means someone is signed in. CLEAR_TASK with NEW_TASK removes this
        // activity and its task before LoginMainActivity starts.
        if (AppApplication.getInstance().userInfo != null) {
            val intent = Intent(this@LogoutMainActivity, LoginMainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_scale_slient)
            return true
        }

        return false
    }

    /**
     * 允许外部存储的读/写权限时执行的动作
     */
    private fun onPermissionGranted() {
        // When install permission is missing, a dialog is shown and the chain stops here; it
        // resumes only through request code 2000.
        if (checkHasPermission2InstallUnknownApk().not()) {
            return
        }

        checkNetworkState()
    }

    /**
     * 未允许外部存储读/写权限的执行动作
     */
    private fun onPermissionDenied() {
        // The confirm button opens app permission settings with code 1000, and onActivityResult
        // re-checks storage. The cancel button opens the stored URL in a browser as the fallback
        // download path.
        AppApplication.getInstance().generateCiDialog(
                getString(R.string.canNotAccessStorage),
                getString(R.string.grantStoragePermission2Zqfae),
                getString(R.string.toSet),
                getString(R.string.useBrowserDownload),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
            override fun onConfirmButton() {
                AndPermission.permissionSetting(this@LogoutMainActivity)
                        .execute(1000)
            }

            override fun onCancelButton() {
                super.onCancelButton()

                if (downloadUrl.isNotEmpty()) {
                    browserOpenUrl(downloadUrl)
                }
            }
        }).show(supportFragmentManager)
    }

    /**
     * 用浏览器打开指定的url
     * @param url 目标url
     */
    private fun browserOpenUrl(url: String) {
        // Hands the URL to any app that handles ACTION_VIEW for it, usually a browser.
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * 检查通过浏览器下载的apk安装权限
     */
    private fun checkHasPermission2InstallUnknownApk(): Boolean {
        // Only Android O and later have the per-app install permission; older versions always pass
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && packageManager.canRequestPackageInstalls().not()) {
            AppApplication.getInstance().generateCiDialog(
                    getString(R.string.installApkNeedPermission),
                    null,
                    getString(R.string.toSet),
                    if (canCancel) getString(R.string.cancel) else getString(R.string.quit),
                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    // Opens the unknown-sources page for this package only; code 2000 routes the
                    // return through onActivityResult.
                    val packageUri = Uri.parse("package:$packageName")
                    val intent: Intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
                    startActivityForResult(intent, 2000)
                }

                override fun onCancelButton() {
                    super.onCancelButton()

                    // A non-cancellable update leaves the user only two choices: grant the
                    // permission or exit the app after a short delay.
                    if (canCancel.not()) {
                        CommonUtil.delay(0.16f) {
                            AppApplication.getInstance().exit()
                        }
                    }
                }
            })
                    .show(supportFragmentManager)
            return false
        }

        return true
    }

    /**
     * 检查当前网络状态，没有网络提示开启网络，需警告的网络询问是否继续下载
     */
    private fun checkNetworkState() {
        // Value 0 shows the "please check network" message; value 1 asks whether to continue; any
        // other value starts the download at once.
        when (WebRequest.getNetworkState(this)) {
            // A cancellable update only shows a snackbar. Otherwise a dialog with no cancel button
            // offers wireless settings, opened with startActivity, so no result returns to
            // onActivityResult.
            0 -> if (canCancel) {
                Snacky.builder()
                        .setActivity(this)
                        .setText(R.string.pleaseCheckNetwork)
                        .error()
                        .show()
            } else {
                AppApplication.getInstance().generateCiDialog(
                        getString(R.string.pleaseCheckNetwork),
                        null,
                        getString(R.string.toSet),
                        null,
                        listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    }
                })
                        .show(supportFragmentManager)
            }
            1 -> AppApplication.getInstance().generateCiDialog(
                    getString(R.string.networkWarningContinueOrNot),
                    null,
                    getString(R.string.goOn),
                    if (canCancel) getString(R.string.cancel) else getString(R.string.quit),
                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    downloadApp()
                }

                // Declining a non-cancellable update exits the app, the same as in the
                // install-permission dialog.
                override fun onCancelButton() {
                    super.onCancelButton()

                    if (canCancel.not()) {
                        CommonUtil.delay(0.16f) {
                            AppApplication.getInstance().exit()
                        }
                    }
                }
            })
                    .show(supportFragmentManager)
            else -> downloadApp()
        }
    }

    /**
     * Reuses a task already registered for the same URL, so the dialog starts at its saved
     * progress instead of 0.
     */
    private fun downloadApp() {
        if (downloadUrl.isEmpty()) {
            return
        }

        val download = WebRequest.getDownloadManager().allTask?.firstOrNull { downloadUrl == it.url }
        var progress = 0
        var fileName = getFileNameFromUrl(downloadUrl)
        if (download != null) {
            // Task progress is a fraction scaled to the dialog's 0..100 range; for example, 0.42
            // becomes 42.
            progress = (download.progress * 100).toInt()
            fileName = download.fileName
        }
        val dpd = DownloadProgressDialog()
        dpd.arguments = Bundle().apply {
            putString("downloadMessage", getString(R.string.downloadingWithArgs))
            putInt("max", 100)
            putInt("progress", progress)
        }
        dpd.show(supportFragmentManager)

        val downloadListener = object : DownloadListener() {
            override fun onProgress(downloadInfo: DownloadInfo?) {
                // A null DownloadInfo counts as progress 0.
                progress = ((downloadInfo?.progress ?: 0f) * 100).toInt()
                dpd.setProgress(progress)
            }

            override fun onFinish(downloadInfo: DownloadInfo?) {
                //删除所有下载任务
                WebRequest.getDownloadManager().removeAllTask()

                //弹出安装apk的界面
                if (PackageUtil.installApp(this@LogoutMainActivity, "com.zalvoto.zqfaeandroid.fileProvider",
                                AppApplication.getInstance().fileDiskDir + File.separator + fileName)) {
                    // Once the installer is launched, the app exits after a short delay so the
                    // install can replace it.
                    CommonUtil.delay(0.36f) {
                        AppApplication.getInstance().exit()
                    }
                } else {
                    // The downloaded file is missing, as after a failed download.
                    onError(downloadInfo, null, null)
                }
            }

            // dismissAllowingStateLoss avoids a crash when the callback arrives after the activity
            // has saved its state.
            override fun onError(downloadInfo: DownloadInfo?, errorMsg: String?, e: Exception?) {
                //下载apk异常，提示下载失败
                dpd.dismissAllowingStateLoss()

                // A cancellable update shows a snackbar and lets the user keep using the app;
                // otherwise the only button exits.
                if (canCancel) {
                    Snacky.builder()
                            .setActivity(this@LogoutMainActivity)
                            .setDuration(Snacky.LENGTH_LONG)
                            .setText(getString(R.string.downloadNewVersionFailedPleaseRetryAfterCheck))
                            .error()
                            .show()
                } else {
                    AppApplication.getInstance().generateCiDialog(
                            getString(R.string.downloadNewVersionFailedPleaseRetryAfterCheck),
                            null,
                            getString(R.string.quit),
                            null,
                            listener = object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            CommonUtil.delay(0.16f) {
                                AppApplication.getInstance().exit()
                            }
                        }
                    })
                            .show(supportFragmentManager)
                }
            }
        }
        // A new task gets the listener through addTask; an existing task only has its listener
        // swapped, replacing one cleared in onDestroy.
        if (download == null) {
            WebRequest.getDownloadManager().addTask(fileName, downloadUrl, OkGo.get(downloadUrl), downloadListener)
        } else {
            download.listener = downloadListener
        }

        // Starts every task the manager holds, not only the one for this URL.
        WebRequest.getDownloadManager().startAllTask()
    }

    /**
     * 获取下载地址中最后/后的字符串作为文件名称
     * @param downloadUrl url
     * @return 最后/后的字符串
     */
    private fun getFileNameFromUrl(downloadUrl: String): String {
        // lastIndexOf returns -1 when there is no slash, so the whole string is used.
        // "x/y/app.apk" gives "app.apk", and a trailing slash gives an empty name.
        val index = downloadUrl.lastIndexOf("/") + 1
        return downloadUrl.substring(index)
    }

    /**
     * 切换tab页

     * @param toPageIndex 需要切换到的页面index
     */
    @Suppress("DEPRECATION")
    fun toPage(toPageIndex: Int) {
        // Return early on an unchanged index; this also breaks the loop with the RadioGroup
        // listener.
        if (currentPageIndex == toPageIndex) {
            return
        }

        // Assigned before isChecked is set below, so the listener callback it triggers sees the
        // index already changed.
        currentPageIndex = toPageIndex

        for (i in rbTabs.indices) {
            if (i == currentPageIndex) {
                rbTabs[i].setCompoundDrawables(null, tabIconSelectDrawables[i], null, null)
                rbTabs[i].setTextColor(tabSelectColor)
            } else {
                rbTabs[i].setCompoundDrawables(null, tabIconNormalDrawables[i], null, null)
                rbTabs[i].setTextColor(tabNormalColor)
            }
        }

        rbTabs[currentPageIndex].isChecked = true
        // The second argument, false, switches pages without a scroll animation.
        findViewById<NoScrollViewPager>(R.id.vpMain).setCurrentItem(currentPageIndex, false)

        // Index 3 is the mine page, which gets its own status bar colour; all other pages share
        // backgroundNormal.
        if (currentPageIndex == 3) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.primaryLight)
        } else {
            window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundNormal)
        }
    }

    /**
     * 更新应用
     * @param downloadUrl 更新包下载地址
     * @param canCancel 能否取消更新
     */
    fun updateApp(downloadUrl: String, canCancel: Boolean) {
        // Public entry point of the update chain; an empty URL does nothing, and the stored values
        // let code 2000 restart the chain later.
        if (downloadUrl.isEmpty()) {
            return
        }

        this.canCancel = canCancel
        this.downloadUrl = downloadUrl

        // Requests storage permission; the rationale continues at once, and the result routes to
        // onPermissionGranted or onPermissionDenied.
        AndPermission.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(rationale)
                .onGranted { onPermissionGranted() }
                .onDenied { onPermissionDenied() }
                .start()
    }

}
