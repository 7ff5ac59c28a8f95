/*
 * Shows a paged list of special online products, with pull-to-refresh and load-more driven by a
 * SlideDataLayout. Once the user-step check passes, initData starts a refresh in code. Both
 * gestures go through getData, which posts the user's tag values, account and a page index to
 * cr/getSpecialOnlineProductList. pageIndex is the only paging state: load-more raises it before
 * the request and lowers it again on failure, and a successful refresh resets it to 0. After each
 * request, onAfter updates the empty-state layout and its tip.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.SpecialOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast

class SpecialProductActivity : BaseActivity() {
    /**
     * A reply with at least this many items is taken to mean that more pages may exist.
     */
    private val pageSize = 20
    /**
     * Index of the last page appended; 0 means only the first page is loaded.
     */
    private var pageIndex = 0
    private val dataAdapter: SpecialOnlineProductItemAdapter by lazy { SpecialOnlineProductItemAdapter(this, this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.special_product_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.specialProduct)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(this)
        findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter
        findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(headView: View, contentView: View) {
                refresh()
            }
        })
        findViewById<SlideDataLayout>(R.id.srlMain)?.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tailView: View, contentView: View) {
                loadMore()
            }
        })
    }

    private fun initData() {
        // The flag array and false go to the check as they are. A null or false result closes the
        // activity, and only true starts loading.
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), false)

        if (checkResult == null) {
            finish()
        } else if (!checkResult) {
            finish()
        } else {
            // Fires the refresh listener, so the first page loads through refresh() just as a pull
            // would.
            findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
        }
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // With an empty list there is nothing to page from, so the gesture ends without a request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo

        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
        } else {
            val f = userInfo.userTag.stringValue("f")
            val s = userInfo.userTag.stringValue("s")
            val t = userInfo.account

            // Raised before the request so the body carries the next page: after a refresh, the
            // first load-more asks for page 1 and the next for page 2.
            if (isAddingData) {
                pageIndex++
            }

            // Set by whichever result callback runs, then read in onAfter to pick the empty-state
            // tip.
            var loadingSuccess = true

            // A refresh always sends page 0, whatever pageIndex holds.
            val param = "{" +
                            "'f' : '$f'," +
                            " 's' : '$s'," +
                            " 't' : '$t'," +
                            " 'pageIndex' : '${if(isAddingData) pageIndex else 0}'," +
                            " 'pageSize' : '$pageSize'" +
                        "}"

            WebRequest.post(
                    param,
                    "cr/getSpecialOnlineProductList",
                    onSuccess = { data ->
                        loadingSuccess = true

                        if (isAddingData) {
                            dataAdapter.data.addAll(data)
                            dataAdapter.notifyDataSetChanged()
                            // With pageSize 20, a page of 20 items keeps load-more enabled, while
                            // 13 items marks the end.
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, data.size() >= pageSize)
                        } else {
                            dataAdapter.data = data
                            dataAdapter.notifyDataSetChanged()
                            // Resets paging so the next load-more asks for page 1.
                            pageIndex = 0
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(hasMoreData = data.size() >= pageSize)
                        }
                    },
                    onError = { _, _ ->
                        loadingSuccess = false

                        if (isAddingData) {
                            // Undoes the increment so a retry asks for the same page; a failed
                            // page 3 leaves pageIndex at 2.
                            pageIndex--
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                        } else {
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                        }
                    },
                    onNetError = {
                        loadingSuccess = false

                        if (isAddingData) {
                            pageIndex--
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                        } else {
                            findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                        }
                    },
                    onAfter = {
                        val hasData = dataAdapter.data.size() > 0
                        findViewById<LinearLayout>(R.id.llPic)?.visibility = if (hasData) View.GONE else View.VISIBLE
                        if (!hasData) {
                            // An empty list after success shows the no-products tip; after an
                            // error or network failure, the tip suggests pulling to refresh.
                            findViewById<TextView>(R.id.tvPicTip)?.text = getString(if (loadingSuccess) R.string.noSpecialProducts else R.string.noSpecialProductsTryPullRefresh)
                        }
                    }
            )
        }
    }
}
