/*
 * Shows a paged list of announcement links for one type, with pull-to-refresh and load-more.
 * onCreate reads the title and type from the intent, attaches a lazily built adapter to the
 * recycler view, and starts a refresh from code. The refresh and load-more listeners both lead
 * into getData, which posts a page query and then either replaces or appends the adapter's rows.
 * pageIndex is shared state: it is advanced before a load-more request and rolled back if that
 * request fails. After each request, an empty-state panel is shown whenever the adapter holds no
 * rows.
 */
package com.zalvoto.zqfaeandroid.ui.activity.discover

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.adapter.AllAnnouncementItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity

class AllAnnouncementActivity:BaseActivity(){

    private var pageIndex = 0
    /**
     * Default used when the intent carries no type; initData overwrites it before any request.
     */
    private var type =7
    private val pageSize = 20
    private var titleStr = ""
    /**
     * The adapter starts with an empty JsonArray, and load-more appends to that same array through
     * addAll.
     */
    private val dataAdapter by lazy {
        AllAnnouncementItemAdapter(this, JsonArray(), this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.all_announcement_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle(){
        try {
            // A missing extra makes the non-null assertion throw, so the catch falls back to the
            // resource title.
            titleStr = intent.getStringExtra("titleStr")!!
        } catch (_: Exception) {
            titleStr = getString(R.string.announcement)
        }
        findViewById<TextView>(R.id.tvTitle).run { text = titleStr }

        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
    }

    private fun initViews() {
        findViewById<SharpRecyclerView>(R.id.srvMain).run {
            layoutManager = LinearLayoutManager(this@AllAnnouncementActivity)
            adapter = dataAdapter
        }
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

    private fun initData(){
        type = try {
            intent.getIntExtra("type", 7)
        } catch (_: Exception) {
            7
        }
        // Called last, after the listeners are installed and type has been read from the intent.
        findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }


    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Load-more is refused while the list is empty, so pageIndex never advances without a
        // first page; endLoadMore(null, false) only ends the gesture.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        // The index is raised before sending, so after a refresh (index 0) the first load-more
        // asks for page 1.
        if (isAddingData) pageIndex++

        var loadingSuccess = true

        // The body is built by string concatenation with single quotes, and every value is sent as
        // a string; a refresh always sends pageIndex 0.
        WebRequest.post(
            "{" +
                    "'type' : '$type', " +
                    "'pageIndex' : '${if (isAddingData) pageIndex else 0}', " +
                    "'pageSize' : '$pageSize'" +
                    "}",
            "li/getLinkPageByType",
            onSuccess = { data ->
                loadingSuccess = true
                if (isAddingData) {
                    dataAdapter.data.addAll(data)
                    dataAdapter.notifyDataSetChanged()
                    // A full page of 20 or more rows leaves load-more enabled, while a shorter
                    // page marks the end of the list.
                    findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, data.size() >= pageSize)
                } else {
                    dataAdapter.setData(data)
                    dataAdapter.notifyDataSetChanged()
                    // Reset so that the next load-more requests page 1 again.
                    pageIndex = 0

                    findViewById<SlideDataLayout>(R.id.srlMain)?.run {
                        endRefresh(true)
                        endLoadMore(null, data.size() >= pageSize)
                    }
                }
            },
            onError = { _, _ ->
                loadingSuccess = false
                if (isAddingData) {
                    // Undoes the earlier increment so that a retry asks for the same page.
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
                    // The text depends on whether the last request succeeded, choosing a plain
                    // "none" message or one that suggests pulling to refresh, each formatted with
                    // the title.
                    findViewById<TextView>(R.id.tvPicTip)?.let {
                        it.text = String.format(
                            getString(if (loadingSuccess) R.string.noFormatStr else R.string.noTryPullRefreshFormatStr),
                            titleStr
                        )
                    }
                }
            }
        )
    }


}
