/*
 * Shows the signed-in user's fund account records in a paged list with pull-to-refresh and
 * load-more. onCreate sets the title, wires the list and the two layout listeners, then runs the
 * user step check and starts a refresh. refresh and loadMore both go through getData, which sends
 * a query through WebRequest.hsGet. A refresh replaces the adapter's data and resets pageIndex to
 * 1, while a load-more advances pageIndex first and rolls it back if the request fails.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.MoneyRecordItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.money_record_activity.*

class MoneyRecordActivity : BaseActivity() {
    // Also the threshold for more data: a page that returns at least this many records keeps
    // load-more available.
    private val pageSize: Int = 20 // 每页页的个数
    // Advanced before a load-more request and reverted on failure, so it names the last page
    // actually loaded.
    private var pageIndex: Int = 1 // 当前页的标序号,从1开始
    // Starts empty; a refresh replaces its data and a load-more appends to it.
    private val dataAdapter: MoneyRecordItemAdapter by lazy { MoneyRecordItemAdapter(this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.money_record_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.moneyRecord)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        srvMain.layoutManager = LinearLayoutManager(this)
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
        // Only a true result lets the screen load; null and false both close it.
        val b = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false);
        if (b == null) {
            this.finish()
            return
        } else if (!b) {
            this.finish()
            return
        }

        srlMain?.codeBeginRefreshing()
    }

    /**
     * 刷新数据
     */
    private fun refresh() {
        getData(false)
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        // With nothing loaded there is no page to continue from, so no request is made and
        // load-more just ends.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    /**
     * 获取数据
     */
    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            this.finish()
            return
        }

        // A refresh always asks for the first page, whatever pageIndex holds.
        val offset = 1;
        if (isAddingData) {
            pageIndex += 1
        }

        var loadingSuccess = true
        val params = "{" +
                "'loginAccount' : '" + userInfo.hsMemberAccount + "', " +
                "'offset' : '" + (if (isAddingData) pageIndex else offset) + "', " +
                "'perpage' : '" + pageSize + "', " +
                "'queryType' : 'his', " +
                "'channel' : 'QueryFundAccountRecordRequest'" +
                "}"
        WebRequest.hsGet(params, onSuccess = { data ->
            loadingSuccess = true

            val array = data.jsonArrayValue("fundAccountRecordBo")

            if (isAddingData)
            {
                dataAdapter.data.addAll(array)
                dataAdapter.notifyDataSetChanged()

                // Example: with pageSize 20, a page of 20 records leaves load-more available,
                // while a page of 13 marks the end.
                srlMain?.endLoadMore(true, if (array.size() >= pageSize) true else false)
            }
            else
            {
                dataAdapter.data = array
                dataAdapter.notifyDataSetChanged()

                // Reset only once a refresh succeeds, so a failed refresh keeps the paging
                // position of the data still shown.
                pageIndex = 1

                srlMain?.endRefresh(true)
                srlMain?.endLoadMore(hasMoreData = array.size() >= pageSize)
            }
        }, onError = { _, _ ->
            loadingSuccess = false

            if (isAddingData) {
                // Example: pageIndex went from 1 to 2 for this request; failing sets it back to 1
                // so the next load-more asks for page 2 again.
                pageIndex -= 1

                srlMain?.endLoadMore(false)
            } else {
                srlMain?.endRefresh(false)
            }
        }, onNetError = { e: Exception? ->
            loadingSuccess = false

            if (isAddingData) {
                pageIndex -= 1

                srlMain?.endLoadMore(false)
            } else {
                srlMain?.endRefresh(false)
            }
        }, onAfter = {
            val hasData = dataAdapter.data.size() > 0

            llPic?.visibility = if (hasData) View.GONE else View.VISIBLE
            if (!hasData) {
                // loadingSuccess was set by whichever handler ran, so an empty list after a
                // failure suggests pulling to refresh instead of saying there are no records.
                tvPicTip?.setText(if (loadingSuccess) R.string.noMoneyRecords else R.string.noMoneyRecordsTryPullRefresh)
            }
        })
    }
}
