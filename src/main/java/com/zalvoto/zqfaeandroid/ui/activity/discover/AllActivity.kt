/*
 * Shows a paged list of activities loaded from "cr/getAllActivityList". Pull-to-refresh reloads
 * page 0, and load-more asks for the next page. Both paths go through getData, which builds
 * success, fail, error and after callbacks that share a loadingSuccess flag. The after callback
 * shows or hides an empty-state panel. pageIndex is advanced before a load-more request, rolled
 * back if that request fails, and reset to 0 after a refresh succeeds. openLinkPage turns one JSON
 * item into a LinkPage and hands it to the application.
 */
package com.zalvoto.zqfaeandroid.ui.activity.discover

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.AllActivityItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

class AllActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.allActivity)

        val itvLeft = findViewById<IconTextView>(R.id.itvLeft)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    /**
     * Index of the last page appended to the list; it is 0 after a successful refresh.
     */
    private var pageIndex = 0
    private val pageSize = 20

    /**
     * Lazy, so the adapter is built on first use in initViews; it starts with an empty array.
     */
    private val dataAdapter by lazy {
        AllActivityItemAdapter(this, JsonArray(), this)
    }

    private fun initViews() {
        val srvMain = this@AllActivity.findViewById<SharpRecyclerView>(R.id.srvMain)
        srvMain.layoutManager = LinearLayoutManager(this)
        srvMain.adapter = dataAdapter

        val srlMain = this.findViewById<SlideDataLayout>(R.id.srlMain)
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
        val srlMain = this@AllActivity.findViewById<SlideDataLayout>(R.id.srlMain)
        // onCreate calls initViews before this, so the refresh and load-more listeners are already
        // registered when the layout begins refreshing.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Load-more only fetches once the list has items; with an empty list it just ends the
        // load-more state.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        // Incremented before the request so the body asks for the next page. For example, after a
        // refresh pageIndex is 0, so the first load-more requests page 1.
        if (isAddingData) {
            ++pageIndex
        }

        // Shared by the callbacks below; onComplete reads it to pick the empty-state message.
        var loadingSuccess = true

        val onSuccess: (JsonArray) -> Unit = { data ->
            loadingSuccess = true

            if (isAddingData) {
                dataAdapter.data.addAll(data)
                dataAdapter.notifyDataSetChanged()
                // A full page of 20 or more items keeps load-more enabled; a shorter page turns it
                // off.
                findViewById<SlideDataLayout>(R.id.srlMain)
                        ?.endLoadMore(true, data.size() >= pageSize)
            } else {
                dataAdapter.setData(data)
                dataAdapter.notifyDataSetChanged()
                // Reset so the next load-more requests page 1 again.
                pageIndex = 0
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                findViewById<SlideDataLayout>(R.id.srlMain)
                        ?.endLoadMore(hasMoreData = data.size() >= pageSize)
            }
        }

        val onFail: (Int, String) -> Unit = { _, _ ->
            loadingSuccess = false

            if (isAddingData) {
                // Undoes the earlier increment so a retry asks for the same page.
                --pageIndex
                findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else {
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }
        }

        val onError: (Exception?) -> Unit = { _: Exception? ->
            loadingSuccess = false

            if (isAddingData) {
                --pageIndex
                findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else {
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }
        }

        // Passed as onAfter. It shows llPic only when the adapter holds no items, and the tip text
        // depends on whether the last request succeeded.
        val onComplete: () -> Unit = {
            val dataExists = dataAdapter.data.size() > 0
            findViewById<LinearLayout>(R.id.llPic)?.visibility = if (dataExists) View.GONE else View.VISIBLE
            if (!dataExists) {
                findViewById<TextView>(R.id.tvPicTip)
                        ?.setText(if (loadingSuccess) R.string.noRelateActivityData
                        else R.string.noRelateActivityDataTryPullRefresh)

            }
        }

        // A refresh always sends page 0 whatever pageIndex holds. Both values are sent as quoted
        // strings in a single-quoted JSON body.
        WebRequest.post("""{'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}""",
                "cr/getAllActivityList", onSuccess = onSuccess, onError = onFail, onNetError = onError,
                onAfter = onComplete)
    }

    /**
     * Copies the item's fields into a LinkPage; each integer flag equal to 1 becomes true, and any
     * other value becomes false.
     */
    fun openLinkPage(page: JsonObject) {
        val linkPage = LinkPage(type = page.intValue("type"),
                typeInfo = page.stringValue("typeInfo"),
                showAsType = page.stringValue("showAsType"),
                needUserInfo = page.intValue("needUserInfo") == 1,
                imageUrl = page.stringValue("imageUrl"),
                linkUrl = page.stringValue("linkUrl"),
                linkTitle = page.stringValue("linkTitle"),
                linkSubTitle = page.stringValue("linkSubTitle"),
                description = page.stringValue("description"),
                subDescription = page.stringValue("subDescription"),
                canInsidePage = page.intValue("canInsidePage") == 1,
                canShare = page.intValue("canShare") == 1,
                thumbImageUrl = page.stringValue("thumbImageUrl"))

        AppApplication.instance.openLinkPage(this, linkPage)
    }
}
