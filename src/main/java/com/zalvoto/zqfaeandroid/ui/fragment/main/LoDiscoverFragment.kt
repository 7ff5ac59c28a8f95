/*
 * Home tab of the logged-out main screen. It shows a title bar and five cards, and every card
 * opens the login flow. Each time it resumes inside a LogoutMainActivity whose
 * changeMainActivityRes flag is false, it either schedules an update check (if the privacy policy
 * was already accepted) or shows the privacy dialog first. The dialog's callbacks lead to the same
 * update check, to exiting the app, or to a web page showing a protocol. The scheduled check is
 * kept in updateTask so onPause can cancel it before it runs.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

class LoDiscoverFragment : BaseFragment() {

    /**
     * Runnable returned by CommonUtil.delay for the pending update check. It is null until the
     * first check is scheduled.
     */
    private var updateTask: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lo_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTitle()
        initViews()
    }

    /**
     * Runs on every resume, so until the user agrees, the privacy dialog comes back each time the
     * fragment resumes. With any other host activity, nothing happens.
     */
    override fun onResume() {
        super.onResume()

        val mainActivity = activity
        if (mainActivity is LogoutMainActivity) {

            if (!mainActivity.changeMainActivityRes) {
                if (AppApplication.instance.preference.userAgreePrivacyPolicy)
                    checkNewVersion()
                else {
                    // If the fragment manager is null, no dialog is shown and no update check is
                    // scheduled on this resume.
                    val mgr = fragmentManager
                    if (mgr != null) {
                        val dialog = PrivacyPolicyDialog()
                        dialog.setOnKeyListener(object : PrivacyPolicyDialog.SimpleKeyListener() {
                            // Agreeing leads to the same delayed update check as the
                            // already-agreed path.
                            override fun onAgreeClickHandler() {
                                super.onAgreeClickHandler()

                                // 同意,检查升级
                                checkNewVersion()
                            }

                            // Refusing quits the whole application after a short delay instead of
                            // just closing the dialog.
                            override fun onNotAgreeClickHandler() {
                                super.onNotAgreeClickHandler()

                                // 延迟后退出应用
                                CommonUtil.delay(0.22f) { AppApplication.instance.exit() }
                            }

                            // The dialog is dismissed first, allowing state loss so this works
                            // even after state is saved. The web page opens after a short delay,
                            // and the dialog is shown again on the next resume if the user has
                            // still not agreed.
                            override fun onRegistProtocolClickHandler(url: String) {
                                // 关闭窗口
                                dialog.dismissAllowingStateLoss()

                                CommonUtil.delay(0.06f) {
                                    // 显示注册协议
                                    val title = commonContext.getString(R.string.registProtocolTitle)
                                    startWebPage(title, url)
                                }
                            }

                            override fun onPrivacyProtocolClickHandler(url: String) {
                                // 关闭窗口
                                dialog.dismissAllowingStateLoss()

                                CommonUtil.delay(0.06f) {
                                    // 显示隐私政策
                                    val title = commonContext.getString(R.string.privacyProtocol)
                                    startWebPage(title, url)
                                }
                            }
                        })

                        dialog.show(mgr)
                    }
                }
            }
        }
    }

    /**
     * Cancelling here means the delayed check only fires if the fragment stays resumed for the
     * whole delay of 3. Otherwise it is dropped and scheduled again on the next resume.
     */
    override fun onPause() {
        super.onPause()

        CommonUtil.cancel(updateTask)
    }

    private fun initTitle() {
        // 标题
        val actionTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        actionTitle.text = getString(R.string.discover)

        // 返回
        val back = requireView().findViewById<IconTextView>(R.id.itvLeft)
        // INVISIBLE instead of GONE keeps the back button's space, so the title stays in the same
        // place as on screens that show it.
        back.visibility = View.INVISIBLE
    }

    private fun initViews() {
        requireView().findViewById<CardView>(R.id.cvCentersConstruct).setOnClickListener {
            // Each card ignores taps that CommonUtil treats as a fast double click, so the login
            // flow is not opened twice.
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }

        // 业务一
        requireView().findViewById<CardView>(R.id.cvBusinessOne).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }

        // 业务二
        requireView().findViewById<CardView>(R.id.cvBusinessTwo).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }

        // 业务三
        requireView().findViewById<CardView>(R.id.cvBusinessThree).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }

        // 业务四
        requireView().findViewById<CardView>(R.id.cvBusinessFour).setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        }
    }

    // ***************************************************************************************************** //
    // 检查新版本
    // ***************************************************************************************************** //
    internal fun checkNewVersion() {
        // Any in-flight request for this address is cancelled first, so two overlapping checks
        // don't both trigger an update prompt.
        WebRequest.cancel("https://api.example/AppBackstage/cr/checkUpdate")

        // The request is not sent immediately. It is wrapped in a delayed task whose handle is
        // saved for onPause.
        updateTask =
                CommonUtil.delay(3f) {
                    // The version code is read when the task runs, not when it is scheduled.
                    val jsonParams = "{" +
                            "'versionCode' : '${PackageUtil.getVersionCode(commonContext)}', " +
                            "'type' : '0', " +
                            "'toNewest' : '0'}"
                    // On success, only the first element of the response is passed to the
                    // application's update handler. This happens only while the fragment is still
                    // attached to a LogoutMainActivity; otherwise the result is ignored.
                    WebRequest.post(json = jsonParams,
                                    fUrl = "cr/checkUpdate",
                                    onSuccess = {
                                        // 自动检查更新
                                        (activity as? LogoutMainActivity)?.let { host ->
                                            AppApplication.instance.checkUpdate(it.get(0).jsonObjectValue(),
                                                                    host,
                                                                    fragmentManager)
                                        }
                                    })
                }
    }

    // ***************************************************************************************************** //
    // 打开网页
    // ***************************************************************************************************** //
    internal fun startWebPage(title: String, url: String) {
        // Both protocol links open here. The title is sent as both titleStr and desc, and sharing
        // is turned off.
        val intent = Intent(commonContext, WebKitActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("titleStr", title)
        intent.putExtra("desc", title)
        intent.putExtra("share", false)

        startActivity(intent)
    }
}
