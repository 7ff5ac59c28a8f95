/*
 * Shows a paged list of the user's online-signed contract products and opens a detail screen for a
 * chosen entry. onCreate sets up the title bar, the list and its pull-to-refresh and load-more
 * listeners, then starts a refresh if the user-steps check passes. Both listeners lead into
 * getData, which posts the account and page number to the server and either replaces or appends
 * the adapter's rows. pageIndex is the state shared by these calls: it is reset to 0 on refresh,
 * raised before a load-more request and lowered again when that request fails.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.ContractOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

// 我的合同-在线签订产品页面
class ContractOnlineProductActivity : BaseActivity() {

    /**
     * Zero-based number of the last page loaded. Only a load-more request moves it forward.
     */
    private var pageIndex: Int = 0
    /**
     * Rows asked for per request. A response shorter than this is taken as the last page, so 13
     * rows ends load-more while 20 keeps it open.
     */
    private val pageSize: Int = 20
    /** 页面适配器 */
    private val dataAdapter: ContractOnlineProductItemAdapter by lazy { ContractOnlineProductItemAdapter(this, this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contract_online_product_activity)
        initTitle()
        initViews()
        initData()
    }

    /** 初始化标题栏 */
    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.myContractOnlineProduct)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    /** 初始化视图 */
    private fun initViews() {
        findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(this)
        findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter
        findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        findViewById<SlideDataLayout>(R.id.srlMain)?.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
    }

    /* 初始化数据 */
    private fun initData() {
        // The check returns a nullable Boolean. Here both null and false simply close the screen,
        // while the detail handler opens the login flow on null.
        when (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)) {
            null -> { finish(); return }
            false -> { finish(); return }
            true -> {}
        }
        // Loading starts through the layout's own refresh rather than by calling getData directly.
        findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    /** 刷新 */
    private fun refresh() {
        getData()
    }

    /** 查看更多 */
    private fun loadMore() {
        // Another page is requested only once the list has rows. On an empty list load-more ends
        // with no more data, so the user must pull down to refresh first.
        if (dataAdapter.data.size() > 0) { // 历史数据有数据
            getData(true)
        } else { // 历史数据无数据
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    /** 从服务器获取数据 */
    private fun getData(isAddingData: Boolean = false) {

        // Tells onAfter which empty-list tip to show. The success callback sets it to true and
        // both error callbacks set it to false.
        var isSuccessed = true

        AppApplication.instance.userInfo.let {
            if (it == null) {
                R.string.pleaseLoginFirst.toast(this)
                finish()
                return
            }

            if (isAddingData) {
                // The page is raised before sending so the request asks for the next page, e.g.
                // after pages 0 and 1 have loaded, pageIndex goes from 1 to 2.
                pageIndex++
            }

            // All values are sent as quoted strings. A refresh always asks for page 0, whatever
            // pageIndex holds.
            WebRequest.post(
                json = "{'account' : '${it.account}', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}",
                fUrl = "cr/getOnlineContractList",
                onSuccess = { data ->
                    isSuccessed = true

                    if (isAddingData) {
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()

                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, if (data.size() < pageSize) false else true)
                    } else {
                        // Refresh replaces the rows and resets pageIndex, so the next load-more
                        // asks for page 1.
                        dataAdapter.data = data
                        dataAdapter.notifyDataSetChanged()

                        pageIndex = 0

                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                        // A full page of 20 rows re-enables load-more after a refresh; fewer rows
                        // disables it.
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(hasMoreData = if (data.size() < pageSize) false else true)
                    }
                },
                onError = { _, _ ->
                    isSuccessed = false

                    if (isAddingData) {
                        // Undoes the earlier increment so a retry asks for the same page again.
                        pageIndex--

                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    } else {
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onNetError = {
                    isSuccessed = false

                    if (isAddingData) {
                        // Network failures roll back the page number the same way server errors
                        // do.
                        pageIndex--

                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    } else {
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onAfter = {
                    val isDataExist = dataAdapter.data.size() > 0
                    findViewById<LinearLayout>(R.id.llPic)?.visibility = if (isDataExist) View.GONE else View.VISIBLE
                    if (!isDataExist) {
                        // The empty panel shows only when the adapter holds no rows. After a
                        // failure its tip suggests pulling to refresh instead of saying there are
                        // no contracts.
                        findViewById<TextView>(R.id.tvPicTip)?.text = if (isSuccessed) getString(R.string.noContracts) else getString(R.string.noContractsTryPullRefresh)
                    }
                }
            )
        }
    }

    /**
     * 查看
     * @param productName 产品名称
     * @param productShortName 产品简称
     * @param productCode 产品编号
     * @param contractCode 合同编号
     */
    fun onSeeDetailClickHandler(productName: String, productShortName: String, productCode: String, contractCode: String) {
        // 检测是否快速双击事件
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        when (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)) {
            // Unlike initData, a null result here opens the login flow instead of closing the
            // screen.
            null -> { AppApplication.instance.openLoginFlow(this); return }
            false -> return
            true -> {}
        }

        // Any empty value stops with a toast before navigating, so the detail screen is only
        // opened with all four extras non-empty.
        if (productName.isEmpty() || productShortName.isEmpty() || productCode.isEmpty() || contractCode.isEmpty()) {
            R.string.itemArgumentsError.toast(this)
            return
        }

        startActivity(Intent(this, ContractDetailActivity::class.java).apply {
            putExtra("productName", productName)
            putExtra("productShortName", productShortName)
            putExtra("productCode", productCode)
            putExtra("contractCode", contractCode)
        })
    }
}
