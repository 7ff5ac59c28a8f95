/*
 * Shows a paged list of entries fetched from li/getLinkPageByType and opens a chosen entry as a
 * link page. onCreate sets the title, binds the RecyclerView to an adapter that starts with an
 * empty JsonArray, and wires srlMain's pull-to-refresh to refresh() and its load-more to
 * loadMore(), both of which end in getData(). getData keeps pageIndex in step with the pages
 * fetched: a refresh replaces the adapter data and resets it to 0, a load-more appends rows and
 * advances it, and a failure rolls it back. When a request finishes, onAfter shows the empty-state
 * picture and tip only while the adapter holds no rows.
 */
package com.zalvoto.zqfaeandroid.ui.activity.discover

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.AllCenterItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import kotlinx.android.synthetic.main.all_centers_introduce_activity.*

/**
 * @Description: 所有服务中心介绍
 */

class AllCentersIntroduceActivity : BaseActivity() {
    // Rows asked for per page, and the threshold for deciding whether another page may follow.
    private val pageSize = 20
    // Index of the last page appended; a refresh always requests page 0.
    private var pageIndex = 0
    private val dataAdapter: AllCenterItemAdapter by lazy { AllCenterItemAdapter(this, JsonArray(), this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_centers_introduce_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.allCenters)
        itvLeft.setOnClickListener {
            finish()
        }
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
        // The first load is started on srlMain, so data only arrives if this triggers the refresh
        // listener set in initViews.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun loadMore() {
        // With an empty list no request is sent; the load-more state is just ended.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        if (isAddingData) {
            // Advanced before the request so the next page is asked for, e.g. 0 becomes 1; the
            // error callbacks undo this so a failed load-more retries the same page.
            pageIndex++
        }
        var loadingSuccess = true
        // The body is a JSON-like string built by hand; a refresh sends pageIndex 0 whatever the
        // field holds.
        WebRequest.post("{'type' : '8', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}",
                "li/getLinkPageByType",
                onSuccess = { data ->
                    loadingSuccess = true
                    if (isAddingData) {
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()
                        // The second argument is true only when a full page arrived: with pageSize
                        // 20, 20 rows gives true and 12 gives false.
                        srlMain?.endLoadMore(true, data.size() >= pageSize)
                    } else {
                        dataAdapter.setData(data)
                        dataAdapter.notifyDataSetChanged()
                        // A refresh restarts paging, so the next load-more asks for page 1.
                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        srlMain?.endLoadMore(null, data.size() >= pageSize)
                    }
                },
                onError = {
                    _, _ ->
                    loadingSuccess = false
                    if (isAddingData) {
                        // Rolls back the increment made before the request.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onNetError = {
                    loadingSuccess = false
                    if (isAddingData) {
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onAfter = {
                    val showPicLayout = dataAdapter.data.size() <= 0
                    llPic?.visibility = if (showPicLayout) View.VISIBLE else View.GONE
                    if (showPicLayout) tvPicTip?.setText(if (loadingSuccess) R.string.noCentersData else R.string.noCentersDataTryPullRefresh)
                })
    }

    // Builds a LinkPage from one JSON entry; the four flag fields are true only when their value
    // equals 1, so 0 or 2 both give false.
    fun openLinkPage(page: JsonObject) {
        AppApplication.instance.openLinkPage(this,
                LinkPage(page.intValue("type"),
                        page.stringValue("typeInfo"),
                        page.stringValue("showAsType"),
                        page.intValue("needUserInfo") == 1,
                        page.stringValue("imageUrl"),
                        page.stringValue("linkUrl"),
                        page.stringValue("linkTitle"),
                        page.stringValue("linkSubTitle"),
                        page.stringValue("description"),
                        page.stringValue("subDescription"),
                        page.intValue("canInsidePage") == 1,
                        page.intValue("canShare") == 1,
                        page.stringValue("thumbImageUrl")))
    }
}
