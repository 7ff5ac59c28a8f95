/*
 * Shows a paged list of the signed-in user's purchased online products. Creation checks the user's
 * pending steps and closes the screen unless that check returns true, then starts a refresh. The
 * refresh and load-more listeners both lead to getData, which posts the account and page
 * parameters and fills the adapter. pageIndex is shared state: a load-more raises it before the
 * request and lowers it again on failure, while a refresh resets it to 0.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.BuyOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.buy_online_product_activity.*

/**
 * 购买的网络产品
 */
class BuyOnlineProductActivity : BaseActivity() {

    private val pageSize = 20
    private var pageIndex = 0
    // Starts with an empty JsonArray; getData either replaces this data or appends to it.
    private val dataAdapter by lazy { BuyOnlineProductItemAdapter(this, this@BuyOnlineProductActivity, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buy_online_product_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle)!!.text = getString(R.string.myBuyOnlineProduct)
        findViewById<IconTextView>(R.id.itvLeft)!!.setOnClickListener { finish() }
    }

    private fun initViews() {
        srvMain.layoutManager = LinearLayoutManager(this@BuyOnlineProductActivity)
        srvMain.adapter = dataAdapter
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        srlMain?.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
    }

    private fun initData() {
        // A null or false result both close the screen, so only a true result goes on to load
        // data.
        val checkResult = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)
        if (checkResult == null) {
            finish()
            return
        }
        if (!checkResult) {
            finish()
            return
        }
        srlMain?.codeBeginRefreshing()
    }

    /**
     * 刷新
     */
    private fun refresh() {
        getData(false)
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        // With no rows loaded there is no next page, so load-more ends without sending a request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else
            srlMain?.endLoadMore(null, false)
    }

    /**
     * 获取数据
     */
    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this@BuyOnlineProductActivity)
            finish()
            return
        }
        // Example: after two successful load-mores pageIndex is 2, so the next load-more sends 3,
        // while a refresh always sends 0.
        if (isAddingData) {
            pageIndex++
        }
        val params = "{'account' : '${userInfo.account}', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}"
        var loadingSuccess = true
        WebRequest.post(params, "cr/getBuyingOnlineProductList", null, null, false, {}, {}, { response ->
            loadingSuccess = true
            if (isAddingData) {
                dataAdapter.data.addAll(response)
                dataAdapter.notifyDataSetChanged()
                // Further pages are only offered when a full page came back: 20 rows allow another
                // load-more, while 13 rows end paging.
                srlMain?.endLoadMore(true, response.size() >= pageSize)
            } else {
                dataAdapter.data = response
                dataAdapter.notifyDataSetChanged()
                // Resetting to 0 makes the next load-more ask for page 1, whatever paging happened
                // before the refresh.
                pageIndex = 0
                srlMain?.endRefresh(true)
                srlMain?.endLoadMore(null, response.size() >= pageSize)
            }
        }, { _, _ ->
            loadingSuccess = false
            if (isAddingData) {
                // Undoes the earlier increment so that retrying the load-more requests the same
                // page again.
                pageIndex--
                srlMain?.endLoadMore(false)
            } else
                srlMain?.endRefresh(false)
        }, { _ ->
            loadingSuccess = false
            if (isAddingData) {
                pageIndex--
                srlMain?.endLoadMore(false)
            } else
                srlMain?.endRefresh(false)
        }, {
            // Looks at the rows now held by the adapter rather than only this response, so a
            // failed load-more over existing rows keeps the placeholder hidden.
            val isDataExisting = dataAdapter.data.size() > 0
            llPic?.visibility = if (isDataExisting) View.GONE else View.VISIBLE
            if (!isDataExisting)
                // When the list is empty, the tip tells apart an empty successful result from a
                // failed request, which suggests pulling to refresh.
                tvPicTip?.setText(if (loadingSuccess) R.string.noBuyProducts else R.string.noBuyProductsTryPullRefresh)
        })
    }

}
