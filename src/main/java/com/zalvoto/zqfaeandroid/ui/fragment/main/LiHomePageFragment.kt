/*
 * Logged-in home page: a pull-to-refresh list whose content comes from one post of the user's
 * account. A successful answer replaces the adapter's whole data. initData asks srlMain to begin
 * refreshing, and its refresh listener calls refresh; a return with request code 6000 reloads the
 * same way. While the fragment is resumed, the adapter's banner cbMain turns, and onPause stops
 * it.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.LiHomePageItemAdapter
import com.zalvoto.zqfaeandroid.component.adapter.toLinkPage
import com.zalvoto.zqfaeandroid.component.view.BetterVRecyclerView
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.scan.QrCodeScannerActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil

/**
 * 登录后的首页：从服务器取首页各栏（链接、在售产品、转让产品、特色资产、底部栏）交给 LiHomePageItemAdapter 显示
 */
class LiHomePageFragment : BaseFragment() {

    /**
     * Created on first use with an empty array. It receives this fragment and the host activity
     * cast to BaseActivity, so the host must be one.
     */
    private val dataAdapter: LiHomePageItemAdapter by lazy {
        LiHomePageItemAdapter(commonContext, JsonArray(), activity as BaseActivity, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.li_homepage_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6000: 从转让产品详情页返回，刷新首页数据
        if (requestCode == 6000) refresh()
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity
        if (mainActivity is LoginMainActivity && !mainActivity.changeMainActivityRes) {
            // Runs only under LoginMainActivity with changeMainActivityRes false. The banner
            // starts three seconds later, and only if the fragment is still resumed by then, so a
            // quick switch away does not leave it turning. cbMain is null until the adapter holds
            // one.
            CommonUtil.delay(3f) { if (isResumed) dataAdapter.cbMain?.startTurning(8000) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so the banner does not turn while the page is hidden.
        dataAdapter.cbMain?.stopTurning()
    }

    private fun initTitle() {
        // INVISIBLE rather than GONE, so the hidden back icon still takes up its space and the
        // title does not shift.
        requireView().findViewById<IconTextView>(R.id.itvLeft).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.homePage)
        requireView().findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconScan)
        requireView().findViewById<IconTextView>(R.id.itvRight).setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a scanner already in the task and closes anything
            // above it, instead of stacking another one.
            startActivity(Intent(commonContext, QrCodeScannerActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    private fun initViews() {
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).adapter = dataAdapter
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
    }

    private fun initData() {
        // The first load goes through the refresh layout rather than a direct getData call.
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() = getData()

    private fun getData() {
        val userInfo = AppApplication.instance.userInfo
        // Without a user, no request is sent and the login flow opens; the refresh header is not
        // ended here.
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        // The body is JSON text with the account in single quotes. The callbacks use view?.
        // because the answer may arrive after the view is gone. Every path ends the refresh, with
        // true only on success.
        WebRequest.post("{'account' : '${userInfo.account}'}", "cr/getV4AppLiHomePageData",
            onSuccess = { data ->
                dataAdapter.data = data
                dataAdapter.notifyDataSetChanged()
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
            },
            onError = { _, _ -> view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false) },
            onNetError = { view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false) })
    }

    private fun startWebPage(title: String, url: String) {
        startActivity(Intent(commonContext, WebKitActivity::class.java)
            .putExtra("url", url).putExtra("titleStr", title).putExtra("desc", title).putExtra("share", false))
    }

    /**
     * 打开首页各栏（轮播、滚动公告、介绍、特色资产）的链接页
     */
    fun openLinkPage(page: JsonObject) {
        AppApplication.instance.openLinkPage(activity as BaseActivity, page.toLinkPage())
    }

    /**
     * 特色资产的“查看全部”
     */
    fun openMoreAssetsPage(title: String) {
        // An empty title falls back to the specialAsset string; a title of spaces is kept as it
        // is.
        startWebPage(title.ifEmpty { getString(R.string.specialAsset) }, WebRequest.specialUrl)
    }

    /**
     * 常见问题
     */
    fun openCommonQuestionPage() {
        startWebPage(getString(R.string.helpCenter), "https://uc.company.example/site/instruction/HelpCenter.html")
    }
}
