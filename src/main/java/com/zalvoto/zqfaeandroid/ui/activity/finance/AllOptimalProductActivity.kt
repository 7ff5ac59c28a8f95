/*
 * Shows a paged list of optimal products loaded from "cr/getOptimalProductList", with
 * pull-to-refresh and load-more. Setup wires the title, the list and both slide listeners. It then
 * starts refreshing from code only if the user-steps check returns true. Refresh and load-more
 * both go through getData, which shares pageIndex and the adapter's data. A panel is shown
 * whenever the list ends up empty.
 */
package com.zalvoto.zqfaeandroid.ui.activity.finance

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.OnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import kotlinx.android.synthetic.main.all_optimal_product_activity.*

class AllOptimalProductActivity : BaseActivity() {
    // Starts with an empty JsonArray; getData replaces it on refresh or appends to it on
    // load-more.
    private val dataAdapter by lazy {
        OnlineProductItemAdapter(this, this, JsonArray())
    }
    // Zero-based index of the last page loaded. Load-more raises it before the request and lowers
    // it again on any failure, so a failed page is asked for again next time.
    private var pageIndex = 0
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_optimal_product_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.allOptimalProduct)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        brvMain.layoutManager = LinearLayoutManager(this)
        brvMain.adapter = dataAdapter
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
        // A null result and a false result both close the screen; only true lets loading start.
        val undoneStepsChecked = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), false)
        if (undoneStepsChecked == null) {
            finish()
            return
        } else if (!undoneStepsChecked) {
            finish()
            return
        }
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // With nothing loaded, load-more ends at once with a null success flag and sends no
        // request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        if (isAddingData) {
            // For example, pageIndex 0 becomes 1 and page 1 is requested; if that request fails it
            // drops back to 0.
            pageIndex++
        }
        var loadingSuccess = true
        WebRequest.post(
            "{'pageIndex' : '${if (isAddingData)pageIndex else 0}', 'pageSize' : '$pageSize'}",
            "cr/getOptimalProductList", onSuccess = { data: JsonArray ->
                loadingSuccess = true
                if (isAddingData) {
                    dataAdapter.data.addAll(data)
                    dataAdapter.notifyDataSetChanged()
                    // More data is assumed only when a full page of 20 came back; 15 items marks
                    // the last page.
                    srlMain?.endLoadMore(true, data.size() >= pageSize)
                } else {
                    dataAdapter.data = data
                    dataAdapter.notifyDataSetChanged()
                    // Refresh always asks for page 0, so the index restarts there.
                    pageIndex = 0
                    srlMain?.endRefresh(true)
                    srlMain?.endLoadMore(hasMoreData = data.size() >= pageSize)
                }
            }, onError = { _: Int, _: String ->
                loadingSuccess = false
                if (isAddingData) {
                    pageIndex--
                    srlMain?.endLoadMore(false)
                } else {
                    srlMain?.endRefresh(false)
                }
            }, onNetError = { _: Exception ->
                loadingSuccess = false
                if (isAddingData) {
                    pageIndex--
                    srlMain?.endLoadMore(false)
                } else {
                    srlMain?.endRefresh(false)
                }
            }, onAfter = {
                val hasData = dataAdapter.data.size() > 0
                llPic?.visibility = if (hasData) View.GONE else View.VISIBLE
                if (!hasData) {
                    // The hint depends on whether the last request succeeded, so a failure
                    // suggests pulling to refresh again.
                    tvPicTip?.setText(if (loadingSuccess) R.string.noOptimalProduct else R.string.noOptimalProductTryPullRefresh)
                }
            })
    }
}
