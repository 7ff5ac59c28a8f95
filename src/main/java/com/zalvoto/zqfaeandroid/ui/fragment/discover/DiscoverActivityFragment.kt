/*
 * Shows the discover page's activity list and opens the pages its items link to. When the view is
 * created, the pull-to-refresh layout is started from code. Its refresh callback posts the
 * logged-in user's account and fills the shared adapter with the returned JSON array. The adapter
 * receives this fragment so its items can call the public open methods, three of which ignore fast
 * double clicks. The adapter's cbMain is started after a resume and stopped on pause, and a
 * placeholder with a tip appears whenever the list ends up empty.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.discover

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.LiDiscoverActivityItemAdapter
import com.zalvoto.zqfaeandroid.component.view.BetterVRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.ui.activity.discover.MemberCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.InviteFriendsActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * <pre>
 *     desc   : 发现页面-活动
 * </pre>
 */
class DiscoverActivityFragment : BaseFragment() {

    /**
     * Built lazily on first access with an empty JsonArray and this fragment as callback target;
     * getData later replaces its whole data array rather than appending.
     */
    private val dataAdapter: LiDiscoverActivityItemAdapter by lazy {
        LiDiscoverActivityItemAdapter(commonContext, JsonArray(), this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.discover_activity_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()

        // Turning starts only when the host is LoginMainActivity with changeMainActivityRes false;
        // the isResumed check inside the delayed block skips the start if the fragment was paused
        // while CommonUtil.delay was waiting.
        if (activity is LoginMainActivity) {
            if (!((activity as LoginMainActivity).changeMainActivityRes)) {
                CommonUtil.delay(3f) {
                    if (isResumed) dataAdapter.cbMain?.startTurning(8000)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops turning for every host, matching the start in onResume; the null-safe call skips
        // it when cbMain is null.
        dataAdapter.cbMain?.stopTurning()
    }

    private fun initViews() {
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).adapter = dataAdapter

        // This listener is the only route to refresh and getData, so initViews must run before
        // initData triggers a refresh.
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
    }

    private fun refresh() {
        getData()
    }

    private fun initData() {
        // Loading begins by starting the layout's refresh from code rather than calling getData
        // directly.
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun getData() {
        val userInfo = AppApplication.instance.userInfo
        // Without a logged-in user the refresh ends as failed and the login flow opens; the
        // adapter keeps whatever data it already had.
        if (userInfo == null) {
            requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        // Shared by the callbacks below: the success callback sets it true, both failure callbacks
        // set it false, and the last callback reads it to choose the empty-list tip.
        var loadingSuccess = true
        WebRequest.post(
            "{'account' : '${userInfo.account}'}",
            "cr/getV4AppLiDiscoverActivityPageData", null, null, false, {}, {}, { data ->
                loadingSuccess = true
                // The first item of type 0 carries the broker account
                data.map { it.jsonObjectValue() }.firstOrNull { it.intValue("type") == 0 }?.let {
                    // Only the first item whose type is 0 supplies the broker account, which is
                    // written back through the userInfo setter.
                    userInfo.brokerAccount = it.jsonObjectValue("broker").stringValue("account")
                    AppApplication.instance.userInfo = userInfo
                }
                dataAdapter.data = data
                dataAdapter.notifyDataSetChanged()
                // Uses view?. because the response can arrive after the fragment's view is
                // destroyed.
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
            }, { _, _ ->
                loadingSuccess = false
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }, {
                loadingSuccess = false
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }, {
                // Returns early when the view is gone, since requireView below would throw an
                // IllegalStateException.
                if (view == null) return@post
                // For example, 3 items hide llPic; 0 items after a failed request show llPic with
                // noActivityDataTryPullRefresh, and 0 items after success show noActivityData.
                val needHideLlPic = dataAdapter.data.size() > 0
                requireView().findViewById<LinearLayout>(R.id.llPic).visibility =
                    if (needHideLlPic) View.GONE else View.VISIBLE
                if (!needHideLlPic)
                    requireView().findViewById<TextView>(R.id.tvPicTip).text =
                        getString(if (loadingSuccess) R.string.noActivityData else R.string.noActivityDataTryPullRefresh)
            }
        )
    }

    private fun startWebPage(title: String, url: String) {
        with(Intent(commonContext, WebKitActivity::class.java)) {
            putExtra("url", url)
            putExtra("titleStr", title)
            putExtra("desc", title)
            putExtra("share", false)
            startActivity(this)
        }
    }

    /**
     * Maps an item's JSON onto LinkPage; the needUserInfo, canInsidePage and canShare flags are
     * true only when the value is exactly 1, so 0 or any other number gives false.
     */
    fun openLinkPage(page: JsonObject) {
        val page2 = LinkPage(
            page.intValue("type"), page.stringValue("typeInfo"), page.stringValue("showAsType"),
            page.intValue("needUserInfo") == 1, page.stringValue("imageUrl"), page.stringValue("linkUrl"),
            page.stringValue("linkTitle"), page.stringValue("linkSubTitle"),
            page.stringValue("description"), page.stringValue("subDescription"),
            page.intValue("canInsidePage") == 1, page.intValue("canShare") == 1,
            page.stringValue("thumbImageUrl")
        )
        AppApplication.instance.openLinkPage(
            activity as BaseActivity, page2
        )
    }

    /**
     * An empty title falls back to the specialAsset string; sharing stays off through
     * startWebPage.
     */
    fun openMoreAssetsPage(title: String) {
        startWebPage(
            title.ifEmpty { getString(R.string.specialAsset) },
            "https://www.finance-platform.example/06tszczsAPP/index.htm"
        )
    }

    fun openInviteFriendsPage() {
        if (CommonUtil.isFastDoubleClick()) return

        // Invite requires a logged-in user, otherwise the login flow opens instead; the intent
        // uses FLAG_ACTIVITY_CLEAR_TOP.
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        Intent(commonContext, InviteFriendsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(this)
        }
    }

    fun openKownJQLCPage() {
        if (CommonUtil.isFastDoubleClick()) return

        with(Intent(commonContext, WebKitActivity::class.java)) {
            val apkName = commonContext.getString(R.string.apkName)
            // Unlike startWebPage, this page enables sharing and passes a subDesc taken from
            // aboutUsDescription.
            putExtra("url", "https://ucapp.finance-platform.example/app/about/aboutUs.html")
            putExtra("titleStr", apkName)
            putExtra("desc", apkName)
            putExtra("subDesc", commonContext.getString(R.string.aboutUsDescription))
            putExtra("share", true)
            startActivity(this)
        }
    }

    fun openMemberCenterPage() {
        if (CommonUtil.isFastDoubleClick()) return

        // The Boolean? result decides the flow: null opens the login flow with false, false stops
        // here, and true continues to the user check below.
        AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true).let {
            if (it == null) {
                AppApplication.instance.openLoginFlow(activity as BaseActivity, false)
                return
            }
            if (!it) return
        }

        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            return
        }

        // An empty preference value falls back to the built-in member center address.
        var memberCenterUrl = AppApplication.instance.preference.memberCenterUrl.let {
            if (it.isEmpty())
                "https://neapp.finance-platform.example/integralmall-front/index"
            else it
        }
        var rightUrl = "https://ucapp.finance-platform.example/app/rights/history.html"

        val urlParameters = userInfo.urlParameters
        if (urlParameters.isNotEmpty()) {
            // For example, urlParameters "a=1" turns an address without "?" into "...index?a=1",
            // while an address already containing "?" gets "&a=1"; rightUrl is extended the same
            // way.
            memberCenterUrl += if (memberCenterUrl.contains("?")) "&$urlParameters" else "?$urlParameters"
            rightUrl += if (rightUrl.contains("?")) "&$urlParameters" else "?$urlParameters"
        }
        // Passes the member center address as mUrl and the rights history address as rUrl.
        with(Intent(commonContext, MemberCenterActivity::class.java)) {
            putExtra("mUrl", memberCenterUrl)
            putExtra("rUrl", rightUrl)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(this)
        }
    }
}
