/*
 * Hosts the logged-in main screen: four tab fragments in a non-swiping ViewPager, driven by a
 * RadioGroup, plus an app-update flow. A tab change runs through toPage, which keeps the radio
 * buttons, icons, text colors, ViewPager item and status bar color in step. updateApp starts the
 * update chain: storage permission, then install-unknown-apps permission on Android O and later,
 * then a network check, then downloadApp, which installs the APK and exits. downloadUrl and
 * canCancel are stored by updateApp and read by every later step. The tab lists and the dots list
 * all share the same tab index order.
 */
package com.zalvoto.zqfaeandroid.ui.activity.main

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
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
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiDiscoverFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiFinanceFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiHomePageFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiMineFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import java.io.File

class LoginMainActivity : BaseActivity() {

    /**
     * The four INDEX_TAB values are positions shared by rbTabs, pages, both icon lists and dots,
     * so their order must match the order in which initViews fills those lists.
     */
    private companion object {
        const val INDEX_TAB_HOME_PAGE = 0
        const val INDEX_TAB_FINANCE = 1
        const val INDEX_TAB_DISCOVER = 2
        const val INDEX_TAB_MINE = 3

        // 页面索引的Intent Key
        const val KEY_PAGE_INDEX = "pageIndex"

        /**
         * Two distinct codes let onActivityResult tell the screens apart: the install code is 1000
         * + 1000 = 2000, so it can never equal the settings code.
         */
        const val REQUEST_CODE_ACTIVITY_FOR_RESULT_SETTING = 1000
        const val REQUEST_CODE_ACTIVITY_FOR_RESULT_INSTALL_APK = REQUEST_CODE_ACTIVITY_FOR_RESULT_SETTING + 1000
    }

    /**
     * 是否需要切换为退出登录页面
     */
    var changeMainActivityRes: Boolean = false

    /**
     * Tab选中时的图标
     */
    private val tabIconSelectDrawables: ArrayList<Drawable> by lazy {
        ArrayList<Drawable>()
    }

    /**
     * Tab未选中时的图标
     */
    private val tabIconNormalDrawables: ArrayList<Drawable> by lazy {
        ArrayList<Drawable>()
    }

    /**
     * Tab选中时的字体颜色
     */
    private val tabSelectColor: Int by lazy {
        ContextCompat.getColor(this, R.color.primaryDark)
    }

    /**
     * Tab未选中时的字体颜色
     */
    private val tabNormalColor: Int by lazy {
        ContextCompat.getColor(this, R.color.textColorLight)
    }

    /**
     * Tab RadioButton列表
     */
    private val rbTabs: ArrayList<RadioButton> by lazy {
        ArrayList<RadioButton>()
    }

    /**
     * 游标
     */
    private var currentPageIndex: Int = 0

    /**
     * 主页面列表
     */
    private val pages: ArrayList<BaseFragment> by lazy {
        ArrayList<BaseFragment>()
    }

    /**
     * 首页
     */
    private val liHomePage: LiHomePageFragment by lazy {
        LiHomePageFragment()
    }

    /**
     * 财富
     */
    private val liFinance: LiFinanceFragment by lazy {
        LiFinanceFragment()
    }

    /**
     * 发现
     */
    private val liDiscover: LiDiscoverFragment by lazy {
        LiDiscoverFragment()
    }

    /**
     * 我的
     */
    private val liMine: LiMineFragment by lazy {
        LiMineFragment()
    }

    /**
     * 按返回键的时间戳
     */
    private var pressBackTimestamp: Long = 0

    /**
     * 红点列表
     */
    private val dots: ArrayList<View> by lazy {
        ArrayList<View>()
    }

    /**
     * Set only by updateApp. An empty value makes downloadApp return at once, and it stops the
     * browser fallback in onPermissionDenied.
     */
    private var downloadUrl = ""

    /**
     * When false the update is mandatory: cancel buttons exit the app and failures show a blocking
     * dialog instead of a snackbar.
     */
    private var canCancel = false

    /**
     * The lambda ignores its first two arguments and calls execute on the third, so the permission
     * request goes on without showing any explanation first.
     */
    private val rationale :Rationale by lazy {
        Rationale { _, _, executor -> executor.execute() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_main_activity)
        initViews()
    }

    /**
     * Both result codes restart the update chain. After app settings, storage permission is
     * checked again. After the unknown-sources screen, updateApp runs again from the start with
     * the stored url and canCancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ACTIVITY_FOR_RESULT_SETTING) {
            if (AndPermission.hasPermission(this, WRITE_EXTERNAL_STORAGE))
                onPermissionGranted()
            else
                onPermissionDenied()
        } else if (requestCode == REQUEST_CODE_ACTIVITY_FOR_RESULT_INSTALL_APK) {
            updateApp(downloadUrl, this.canCancel)
        }
    }

    /**
     * Runs on every resume, so a logout elsewhere is caught when the user comes back here.
     */
    override fun onResume() {
        super.onResume()
        changeMainActivityRes = change2LogoutMainActivity()
    }

    override fun onDestroy() {
        // Detaches the listener from the task for the current URL. The download can go on, but its
        // callbacks no longer reach this activity's dialogs after it is gone.
        WebRequest.downloadManager.allTask?.firstOrNull { downloadUrl == it.url }?.listener = null
        super.onDestroy()
    }

    /**
     * Double-back-to-exit: a first press shows a toast, stores the time and is consumed. A second
     * press within 2000 ms reaches super. For example, presses at 10000 and 11500 ms give a
     * difference of 1500, so the second press exits.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event!!.action == KeyEvent.ACTION_UP) {
            val ts = System.currentTimeMillis()
            if (ts - pressBackTimestamp > 2000) {
                R.string.pressBackAgain2Exit.toast(this)
                pressBackTimestamp = ts
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * 初始化界面
     */
    private fun initViews() {

        // 选中或未选中图标
        val normalHomePageTabDrawable = ContextCompat.getDrawable(this, R.mipmap.homepage_normal)
        // All eight icons are loaded first so that one null check can cover them before any list
        // is filled.
        val normalFinanceTabDrawable = ContextCompat.getDrawable(this, R.mipmap.finance_normal)
        val normalDiscoverTabDrawable = ContextCompat.getDrawable(this, R.mipmap.discover_normal)
        val normalMineTabDrawable = ContextCompat.getDrawable(this, R.mipmap.mine_normal)

        val selectHomePageTabDrawable = ContextCompat.getDrawable(this, R.mipmap.homepage_select)
        val selectFinanceTabDrawable = ContextCompat.getDrawable(this, R.mipmap.finance_select)
        val selectDiscoverTabDrawable = ContextCompat.getDrawable(this, R.mipmap.discover_select)
        val selectMineTabDrawable = ContextCompat.getDrawable(this, R.mipmap.mine_select)
        if (normalHomePageTabDrawable == null || normalFinanceTabDrawable == null || normalDiscoverTabDrawable == null || normalMineTabDrawable == null
                || selectHomePageTabDrawable == null || selectFinanceTabDrawable == null || selectDiscoverTabDrawable == null || selectMineTabDrawable == null) {
            // If any icon is missing the activity finishes and initViews returns early, so no
            // tabs, pages or dots are set up.
            R.string.loadResourceFailed.toast(this)
            finish()
            return
        } else {
            tabIconNormalDrawables.add(normalHomePageTabDrawable)
            tabIconNormalDrawables.add(normalFinanceTabDrawable)
            tabIconNormalDrawables.add(normalDiscoverTabDrawable)
            tabIconNormalDrawables.add(normalMineTabDrawable)
            tabIconSelectDrawables.add(selectHomePageTabDrawable)
            tabIconSelectDrawables.add(selectFinanceTabDrawable)
            tabIconSelectDrawables.add(selectDiscoverTabDrawable)
            tabIconSelectDrawables.add(selectMineTabDrawable)

            // setCompoundDrawables draws with each drawable's existing bounds, so both icon sets
            // get a square tabIconSize box here before use.
            val tabIconSize = resources.getDimension(R.dimen.tabIconSize).toInt()
            val size = tabIconSelectDrawables.size
            for (i in 0 until size) {
                tabIconSelectDrawables[i].setBounds(0, 0, tabIconSize, tabIconSize)
                tabIconNormalDrawables[i].setBounds(0, 0, tabIconSize, tabIconSize)
            }
        }

        // The buttons are added in INDEX_TAB order. The layout ids differ from the constant names
        // (rbTabInfo is the discover tab).
        rbTabs.add(findViewById<View>(R.id.rbTabHomePage) as RadioButton)
        rbTabs.add(findViewById<View>(R.id.rbTabFinance) as RadioButton)
        rbTabs.add(findViewById<View>(R.id.rbTabInfo) as RadioButton)
        rbTabs.add(findViewById<View>(R.id.rbTabMine) as RadioButton)

        // 默认选中首页为游标页面
        rbTabs[INDEX_TAB_HOME_PAGE].setCompoundDrawables(null, tabIconSelectDrawables[INDEX_TAB_HOME_PAGE], null, null)
        rbTabs[INDEX_TAB_HOME_PAGE].setTextColor(tabSelectColor)
        rbTabs[INDEX_TAB_HOME_PAGE].isChecked = true
        // Starts at 1 because index 0 was already given its selected icon above.
        for (index in 1 until rbTabs.size) {
            rbTabs[index].setCompoundDrawables(null, tabIconNormalDrawables[index], null, null)
        }

        val rgMainTabs = findViewById<View>(R.id.rgMainTabs) as RadioGroup
        // A user tap on a radio button goes to toPage. toPage itself also checks a button, and
        // that call returns early through its same-index guard.
        rgMainTabs.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbTabHomePage -> toPage(INDEX_TAB_HOME_PAGE)
                R.id.rbTabFinance -> toPage(INDEX_TAB_FINANCE)
                R.id.rbTabInfo -> toPage(INDEX_TAB_DISCOVER)
                R.id.rbTabMine -> toPage(INDEX_TAB_MINE)
            }
        }

        // Added in INDEX_TAB order, so the adapter position equals the tab index.
        pages.add(liHomePage)
        pages.add(liFinance)
        pages.add(liDiscover)
        pages.add(liMine)

        val vpMain = findViewById<View>(R.id.vpMain) as NoScrollViewPager
        vpMain.setNoScroll(true)
        with(vpMain) {
            // With 4 pages the limit is 3, so every other page stays alive. The
            // resume-only-current behavior still lets only the visible fragment reach resumed.
            offscreenPageLimit = pages.size - 1
            adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment {
                    return pages[position]
                }

                override fun getCount(): Int {
                    return pages.size
                }
            }
        }
        //初始化默认显示的页面
        var pageIndex = 0
        // Any failure while reading the extra leaves pageIndex at 0, the home tab.
        try {
            pageIndex = intent.getIntExtra(KEY_PAGE_INDEX, 0)
        } catch (e: Exception) {

        }
        toPage(pageIndex)

        // Red dots are collected in tab order for showOrHideDot.
        dots.add(findViewById(R.id.firstRedDot))
        dots.add(findViewById(R.id.secondRedDot))
        dots.add(findViewById(R.id.thirdRedDot))
        dots.add(findViewById(R.id.fourRedDot))
    }

    /**
     * 切换用户无登录情况下的首页
     *
     * @return 如果切换了主页面，返回true
     */
    private fun change2LogoutMainActivity(): Boolean {

        // A null user info counts as logged out. The new task flags clear this activity's task, so
        // the logged-out screen replaces it instead of sitting on top.
        if (AppApplication.instance.getUserInfo() == null) {

            startActivity(Intent(this@LoginMainActivity, LogoutMainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_scale_slient)
            return true
        }
        return false
    }

    /**
     * 存储权限已获取：检查安装权限与网络后下载
     */
    private fun onPermissionGranted() {
        // The network check runs only when install permission is already there. Otherwise the
        // dialog from that check takes over, and the flow comes back through onActivityResult.
        if (!checkHasPermission2InstallUnknownApk()) return
        checkNetworkState()
    }

    /**
     * The confirm button opens app permission settings with the settings request code. The cancel
     * button hands the APK URL to a browser if one was stored.
     */
    private fun onPermissionDenied() {
        val warningDialog = AppApplication.instance.generateCiDialog(getString(R.string.canNotAccessStorage)!!, getString(R.string.grantStoragePermission2Zqfae)!!, getString(R.string.toSet), getString(R.string.useBrowserDownload),
                false, object : CenterInfoDialog.SimpleKeyListener() {

            override fun onConfirmButton() {
                AndPermission.permissionSetting(this@LoginMainActivity).execute(REQUEST_CODE_ACTIVITY_FOR_RESULT_SETTING)
            }

            override fun onCancelButton() {
                super.onCancelButton()
                if (downloadUrl.isNotEmpty())
                    browserOpenUrl(downloadUrl)
            }
        })
        warningDialog.show(supportFragmentManager)
    }

    /**
     * Starts a plain ACTION_VIEW intent for the parsed URI, so the system chooses the app that
     * handles it.
     */
    private fun browserOpenUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(uri)
        startActivity(intent)
    }

    /**
     * 检查是否有安装正式版的权限
     *
     * @return true：有权限
     */
    private fun checkHasPermission2InstallUnknownApk(): Boolean {
        // Before Android O no per-app install permission exists, so the check passes there. On O
        // and later a missing permission shows a dialog and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {

            val warningDialog = AppApplication.instance.generateCiDialog(getString(R.string.installApkNeedPermission)!!, null, getString(R.string.toSet),
                    getString(if (canCancel) R.string.cancel else R.string.quit), false, object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    val uri = Uri.parse("package:" + packageName)
                    // Uses the install request code so that onActivityResult restarts updateApp
                    // once the user comes back.
                    startActivityForResult(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri), REQUEST_CODE_ACTIVITY_FOR_RESULT_INSTALL_APK)
                }

                override fun onCancelButton() {
                    super.onCancelButton()
                    // A mandatory update leaves no way to go on without the permission, so cancel
                    // exits the app after a short delay.
                    if (!canCancel)
                        CommonUtil.delay(0.16f) {
                            AppApplication.instance.exit()
                        }
                }
            })
            warningDialog.show(supportFragmentManager)
            return false
        }
        return true
    }

    /**
     * 检测网络状态
     */
    private fun checkNetworkState() {

        // Only 0 and 1 get their own branch. Every other value goes straight to downloadApp.
        val networkState = WebRequest.getNetworkState(this)

        when (networkState) {

            // 无网络
            0 ->

                if (canCancel)
                    // An optional update only shows an error snackbar. A mandatory one shows a
                    // dialog whose only button opens the wireless settings.
                    Snacky.builder().setActivity(this).setText(R.string.pleaseCheckNetwork).error().show()
                else {
                    val checkNetworkDialog = AppApplication.instance.generateCiDialog(getString(R.string.pleaseCheckNetwork)!!, null,
                            getString(R.string.toSet)!!, null, false,
                            object : CenterInfoDialog.SimpleKeyListener() {
                                override fun onConfirmButton() {
                                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                                }
                            })
                    checkNetworkDialog.show(supportFragmentManager)
                }

            // 移动数据
            1 -> {

                // Confirm starts the download anyway. Cancel closes the dialog, or exits the app
                // when the update is mandatory.
                val checkNetworkDialog = AppApplication.instance.generateCiDialog(getString(R.string.networkWarningContinueOrNot)!!, null, getString(R.string.goOn),
                        getString(if (canCancel) R.string.cancel else R.string.quit), false,
                        object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                downloadApp()
                            }

                            override fun onCancelButton() {
                                super.onCancelButton()
                                if (!canCancel)
                                    CommonUtil.delay(0.16f) {
                                        AppApplication.instance.exit()
                                    }
                            }
                        })
                checkNetworkDialog.show(supportFragmentManager)
            }

            else ->

                // 开始下载
                downloadApp()

        }
    }

    /**
     * 下载APK文件
     */
    private fun downloadApp() {

        // 判断下载链接是否为空
        if (downloadUrl.isEmpty()) return

        // A task is reused when its URL compares equal to downloadUrl, so a second call resumes an
        // earlier download instead of adding a duplicate.
        val ltDownloadTasks = WebRequest.downloadManager.getAllTask()
    val downloadTasks: List<DownloadInfo>? = ltDownloadTasks?.filter { downloadUrl.compareTo(it.url) == 0 }

    var downloadTask: DownloadInfo ?= null
     if (downloadTasks == null || downloadTasks.size == 0)
         downloadTask = null
    else
         downloadTask = downloadTasks.get(0)

    var progress = 0
    var fileName = getFileNameFromUrl(downloadUrl)
    if (downloadTask != null) {
        // The task's progress is scaled against a max of 100. For example, 0.42 gives 42, and the
        // dialog opens at that value.
        progress = (downloadTask!!.progress * 100).toInt()
        fileName = downloadTask!!.fileName
    }

     // The dialog is set up through argument keys: the message text, max 100 and the starting
     // progress.
     var dpd : DownloadProgressDialog = DownloadProgressDialog()
    var args = Bundle()
    args.putString("downloadMessage", getString(R.string.downloadingWithArgs))
    args.putInt("max", 100)
    args.putInt("progress", progress)
    dpd.arguments = args
    dpd.show(supportFragmentManager)
    val downloadListener = object : DownloadListener() {
        override fun onFinish(downloadInfo: DownloadInfo?) {
            //下载完成后移除所有任务
            WebRequest.downloadManager.removeAllTask()
            // The installer gets the file provider authority and the path fileDiskDir/fileName. On
            // success the app exits after a delay.
            if (PackageUtil.installApp(this@LoginMainActivity, "com.zalvoto.zqfaeandroid.fileProvider",
                            AppApplication.instance.fileDiskDir + File.separator + fileName))
                CommonUtil.delay(0.36f) {
                    AppApplication.instance.exit()
                }
            // The downloaded file is missing, as after a failed download.
            else onError(downloadInfo, null, null)
        }

        override fun onProgress(downloadInfo: DownloadInfo?) {
            // A null info counts as 0 progress.
            progress = ((downloadInfo?.progress ?: 0f) * 100).toInt()
            dpd.setProgress(progress)
        }

        override fun onError(downloadInfo: DownloadInfo?, errorMsg: String?, e: Exception?) {
            // Uses the state-loss-tolerant dismiss, since the callback can arrive after the
            // activity has saved its state.
            dpd.dismissAllowingStateLoss()
            if (canCancel)
                Snacky.builder().setActivity(this@LoginMainActivity).setDuration(Toast.LENGTH_SHORT).setText(getString(R.string.downloadNewVersionFailedPleaseRetryAfterCheck)).error().show()
            else {
                val failedDialog = AppApplication.instance.generateCiDialog(getString(R.string.downloadNewVersionFailedPleaseRetryAfterCheck)!!, null, getString(R.string.quit),
                        null, false, object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton(): Unit {
                        CommonUtil.delay(0.16f) {
                            AppApplication.instance.exit()
                        }
                    }
                })
                failedDialog.show(supportFragmentManager)
            }
        }
    }
    // A new task is added with a GET request for the URL. An existing task only gets the new
    // listener, which replaces the one onDestroy cleared. startAllTask then starts whichever task
    // there is.
    if (downloadTask == null) {
        WebRequest.downloadManager.addTask(fileName, downloadUrl, OkGo.get(downloadUrl)  ,downloadListener)
    } else
        downloadTask!!.setListener(downloadListener)
    WebRequest.downloadManager.startAllTask()


}

/**
 * Returns the text after the last slash: "a/b/app.apk" gives "app.apk". With no slash, lastIndexOf
 * gives -1 + 1 = 0, so the whole string is returned.
 */
private fun getFileNameFromUrl(downloadUrl: String): String {
    val startIndex = downloadUrl.lastIndexOf("/") + 1
    return downloadUrl.substring(startIndex)
}


/**
 * 切换到指定页面
 *
 * @param toPageIndex        页面索引
 * @param switchSubPage      是否跳转到子页面
 * @param toChildPageIndex   下级页面索引
 * @param toGrandChildPageIndex 下下级页面索引
 */
fun toPage(toPageIndex: Int, switchSubPage: Boolean = false, toChildPageIndex: Int = 0, toGrandChildPageIndex: Int = 0) {
    // Returning on the same index stops the loop that isChecked below would start through the
    // RadioGroup listener. Because currentPageIndex is set first, that nested call sees the same
    // index and stops.
    if (currentPageIndex == toPageIndex) {
        return
    }
    currentPageIndex = toPageIndex

    val size = rbTabs.size
    // Every tab is repainted, not just the old and new ones, so the icons and colors are right
    // whatever state they were in.
    for (i in 0 until size) {
        if (i == currentPageIndex) {
            rbTabs[i].setCompoundDrawables(null, tabIconSelectDrawables[i], null, null)
            rbTabs[i].setTextColor(tabSelectColor)
        } else {
            rbTabs[i].setCompoundDrawables(null, tabIconNormalDrawables[i], null, null)
            rbTabs[i].setTextColor(tabNormalColor)
        }
    }
    rbTabs[currentPageIndex].isChecked = true

    // 同步更改ViewPager的索引，防止页面不一致
    findViewById<NoScrollViewPager>(R.id.vpMain).setCurrentItem(currentPageIndex, false)
    // The mine tab always gets its own color. The home and finance tabs turn to a mask color while
    // their flForceOperation overlay is visible.
    if (currentPageIndex == INDEX_TAB_MINE)
        window.statusBarColor = ContextCompat.getColor(this, R.color.primaryLight) // 单独设置
    else
        // ***************************************************
        window.statusBarColor = ContextCompat.getColor(this, when (currentPageIndex) {

            INDEX_TAB_HOME_PAGE ->
                if (liHomePage.view!!.findViewById<FrameLayout>(R.id.flForceOperation)?.visibility == View.VISIBLE) R.color.maskStatusBarColor
                else R.color.backgroundNormal

            INDEX_TAB_FINANCE ->
                // 财富页的子页面索引为2时
                if (liFinance.currentPage == 2)
                    R.color.honorBlackDark
                else
                    if (liFinance.view?.findViewById<FrameLayout>(R.id.flForceOperation)?.visibility == View.VISIBLE) R.color.maskStatusBarColor
                    else R.color.backgroundNormal

            else -> R.color.backgroundNormal
        })

        // ***************************************************

        if (!switchSubPage) return // 非子页面切换，则返回

    // Child and grandchild indices are passed on only for the finance tab. Other tabs ignore them.
    when (currentPageIndex) {
        INDEX_TAB_FINANCE -> liFinance.toPage(toChildPageIndex, toGrandChildPageIndex)
    }
}

/**
 * 显示或隐藏红点标示
 *
 * @param pageIndex 页面索引
 * @param showDot 是否显示
 */
fun showOrHideDot(pageIndex: Int, showDot: Boolean) {
    // Clamps the index into range: with 4 dots, -1 becomes 0 and 7 becomes 3.
    val index = if (pageIndex < 0) 0 else if (pageIndex >= dots.size) dots.size - 1 else pageIndex
    dots[index].visibility = if (showDot) View.VISIBLE else View.INVISIBLE
}

/**
 * App更新
 *
 * @param downloadUrl 下载链接
 * @param canCancel 是否可以取消更新
 */
fun updateApp(downloadUrl: String, canCancel: Boolean) {

    // An empty URL does nothing, so the stored url and canCancel from an earlier call stay as they
    // were.
    if (downloadUrl.isEmpty()) return

    this.canCancel = canCancel
    this.downloadUrl = downloadUrl

    // Grant goes to onPermissionGranted and denial goes to onPermissionDenied. The same two
    // methods run again when the user comes back from app settings.
    AndPermission.with(this)
            .permission(WRITE_EXTERNAL_STORAGE)
            .rationale(rationale)
            .onGranted {
                 onPermissionGranted()
            }
            .onDenied {
                onPermissionDenied()
            }
            .start()
}

}
