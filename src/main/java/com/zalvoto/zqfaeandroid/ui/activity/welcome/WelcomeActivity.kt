/*
 * Runs the splash screen. It shows either a birthday greeting for the logged-in user or a
 * promotional link page, which is read from preferences and refreshed from the server when the
 * cache is not valid, and it animates the logo and main view into place. Each resume schedules a
 * move to the introduction on first run, or to the main activity otherwise, and each pause cancels
 * that pending move through the shared task field. Tapping the main image opens the link page in
 * the in-app web view, or opens the login flow when the page needs a user and nobody is logged in.
 */
package com.zalvoto.zqfaeandroid.ui.activity.welcome

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.preference.AppPreference
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import kotlinx.android.synthetic.main.welcome_activity.*

class WelcomeActivity : BaseActivity() {

    private val preference: AppPreference = AppApplication.instance.preference
    private val rationale: Rationale by lazy {
        Rationale { _, _, executor -> executor.execute() }
    }
    // True until the first onResume, which uses it to pick the longer start delay.
    private var isFirstShow = true
    private var isUserBirthday = false
    private var welcomeLinkPage: LinkPage? = null

    // Handle of the pending navigation scheduled in onResume, kept so onPause can cancel it.
    private var task: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.welcomeWindowStatusBarBkColor)
        // When this activity is not the root of its task, it closes at once and skips layout,
        // permissions and data loading.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(R.layout.welcome_activity)
        initPermission()
        initViews()
        initData()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. Each animator goes from the view's current translation to a fixed
        // target, so later runs move views that already sit at their end positions.
        initAnimators()
    }

    override fun onResume() {
        super.onResume()

        // The first resume waits 3 in CommonUtil.delay units; later resumes go on at once with 0.
        val delayTime = if (isFirstShow) {
            isFirstShow = false
            3f
        } else 0f

        task = CommonUtil.delay(delayTime) {
            startNextPage()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here stops navigation while the screen is hidden; the next onResume schedules
        // a new task.
        CommonUtil.cancel(task)
    }

    private fun initViews() {
        val screenWidth = ScreenUtil.getScreenWidth(this)
        // Forces a 9:16 portrait frame from the screen width, e.g. 1080 wide gives 1920 high.
        sdvMain.layoutParams.height = (screenWidth * 16f / 9f).toInt()
        sdvMain.requestLayout()

        sdvMain.setOnClickListener {
            // Ignores rapid repeat taps so the link is not opened twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            onImageClickHandler()
        }
    }

    private fun initAnimators() {
        val screenHeight = ScreenUtil.getScreenHeight(this).toFloat()
        // The main view moves down by 76% of the screen height and the logo by half that, e.g. a
        // 2000 px screen gives 1520 and 760.
        val logoEndY: Float = screenHeight - screenHeight * 0.24f
        val mainAnimator = ObjectAnimator.ofFloat(ctvMain, "translationY", logoEndY)
        val logoAnimator = ObjectAnimator.ofFloat(ivLogo, "translationY", logoEndY / 2)
        AnimatorSet().apply {
            playTogether(mainAnimator, logoAnimator)
            startDelay = 160
            duration = 1080
            // A tension of 1.3 makes both views pass their targets slightly and then settle back.
            interpolator = OvershootInterpolator(1.3f)
            start()
        }
    }

    private fun initPermission() {
        AndPermission
            .with(this)
            .permission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .rationale(rationale)
            .onGranted {
                onPermissionGranted()
            }
            .onDenied {
                onPermissionDenied()
            }
            .start()
    }

    private fun onPermissionGranted() {

    }

    private fun onPermissionDenied() {

    }

    private fun initData() {
        val user = AppApplication.instance.userInfo
        if (user == null) {
            isUserBirthday = false
        } else {
            // On the user's birthday, the greeting uses the name, or a generic word when the name
            // is empty, and loads the header image; no link page is fetched then.
            isUserBirthday = user.isBirthday()
            if (isUserBirthday) {
                tvDearUser.text = String.format(
                    getString(R.string.dearUserFormatStr),
                    if (user.name.isEmpty()) {
                        getString(R.string.user)
                    } else {
                        user.name
                    }
                )

                AppApplication.instance.setUserHeader(sdvHead, false)
            }
        }

        // Shows the cached link page image, or the bundled default when nothing is cached. It asks
        // the server for a new page unless a cached page exists and the cache is still valid.
        if (!isUserBirthday) {
            welcomeLinkPage = preference.welcomeLinkPage
            var isNeedUpdate = true
            if (welcomeLinkPage != null) {
                sdvMain.setImageURI(welcomeLinkPage!!.imageUrl)
                if (preference.isCacheValid()) {
                    isNeedUpdate = false
                }
            } else {
                sdvMain.setActualImageResource(R.mipmap.init_default)
            }

            if (isNeedUpdate) {
                // The response is read as an array whose first element holds the page. Flags
                // arrive as integers where 1 means true, and the new page replaces the cached one
                // before its image is shown.
                WebRequest.post("{}", "li/getFirstWelcomePage", onSuccess = {
                    val data = it[0].asJsonObject
                    welcomeLinkPage = data.run {
                        LinkPage(
                            type = intValue("type"),
                            typeInfo = stringValue("typeInfo"),
                            showAsType = stringValue("showAsType"),
                            needUserInfo = intValue("needUserInfo") == 1,
                            imageUrl = stringValue("imageUrl"),
                            linkUrl = stringValue("linkUrl"),
                            linkTitle = stringValue("linkTitle"),
                            linkSubTitle = stringValue("linkSubTitle"),
                            description = stringValue("description"),
                            subDescription = stringValue("subDescription"),
                            canInsidePage = intValue("canInsidePage") == 1,
                            canShare = intValue("canShare") == 1,
                            thumbImageUrl = stringValue("thumbImageUrl")
                        )
                    }
                    preference.welcomeLinkPage = welcomeLinkPage
                    val imageUrl = welcomeLinkPage?.imageUrl ?: ""
                    if (imageUrl.isNotEmpty()) {
                        sdvMain.setImageURI(imageUrl)
                    }
                })
            }
        }
        // A true value makes the user header block visible; false hides it.
        showBirthdayWishes(isUserBirthday)
    }

    private fun showBirthdayWishes(hide: Boolean) {
        llUserHead.visibility = if (hide) View.VISIBLE else View.GONE
    }

    private fun onImageClickHandler() {
        val info = welcomeLinkPage
        if (info != null) {
            val user = AppApplication.instance.userInfo
            // A page that needs user info while nobody is logged in sends the user to login
            // instead. Pages whose canInsidePage is false do nothing on tap.
            if (info.needUserInfo && user == null) {
                AppApplication.instance.openLoginFlow(this@WelcomeActivity)
            } else {
                if (info.canInsidePage) {
                    var linkUrl = info.linkUrl
                    if (info.needUserInfo) {
                        // Append the user's parameters to the link's query string
                        val param = user?.urlParameters ?: ""
                        // Joins with & when the link already has a query and with ? otherwise,
                        // e.g. page?a=1 plus b=2 gives page?a=1&b=2.
                        if (param.isNotEmpty()) {
                            linkUrl += if (linkUrl.contains("?")) {
                                "&$param"
                            } else {
                                "?$param"
                            }
                        }
                    }
                    startActivity(Intent(this, WebKitActivity::class.java).apply {
                        putExtra("titleStr", info.linkTitle)
                        putExtra("subTitle", info.linkSubTitle)
                        putExtra("url", linkUrl)
                        putExtra("desc", info.description)
                        putExtra("subDesc", info.subDescription)
                        putExtra("thumbImageUrl", info.thumbImageUrl)
                        putExtra("share", info.canShare)
                    })
                }
            }
        }
    }

    private fun startNextPage() {
        // On first run this goes to the introduction; CLEAR_TOP closes anything stacked above an
        // IntroduceActivity already in the task. Later runs go straight to the main activity.
        if (AppApplication.instance.preference.isFirstRun()) {
            startActivity(Intent(this, IntroduceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
        } else {
            AppApplication.instance.startMainActivity(this)
        }
    }
}
