/*
 * Shows the logged-in user's type-1 inmails as a paged pull-to-refresh list and opens a detail
 * screen for a tapped item. onCreate sets the layout, wires the title bar, the RecyclerView and
 * srlMain's refresh and load-more listeners, then starts the first load. Refresh calls
 * getData(false), which replaces the adapter's data; load-more calls getData(true), which appends
 * the next page. pageIndex and the adapter's JsonArray are the shared state across these calls.
 * The three public click handlers open a detail activity and mark an unread item as read, both
 * locally and on the server.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.ExclusiveInmailItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.exclusive_inmail_activity.*

class ExclusiveInmailActivity : BaseActivity() {
    // Zero-based index of the last page loaded. It is incremented before a load-more request,
    // decremented if that request fails, and reset to 0 after a successful refresh. For example,
    // after a refresh the next load-more requests page 1.
    private var pageIndex: Int = 0

    // Page size sent to the server. It also decides whether more data exists: a returned page with
    // at least 20 items counts as full.
    private val pageSize: Int = 20

    // Starts with an empty JsonArray; getData replaces it on refresh and appends to it on
    // load-more.
    private val dataAdapter: ExclusiveInmailItemAdapter by lazy {
        ExclusiveInmailItemAdapter(this, this, JsonArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before initTitle and initViews, which use the layout's synthetic view
        // references.
        setContentView(R.layout.exclusive_inmail_activity)

        initTitle()

        initViews()

        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.exclusiveWelfare)

        itvLeft.setOnClickListener {
            finish()
        }
    }

    // Change animations are turned off so that notifyItemChanged, called after marking an item
    // read, redraws the row without the change cross-fade.
    private fun initViews() {
        (srvMain.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        srvMain.layoutManager = LinearLayoutManager(this)

        srvMain.adapter = dataAdapter

        srlMain.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        srlMain.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
    }

    private fun initData() {
        // Without a logged-in user the screen closes with a toast and no request is sent.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        srlMain.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // A load-more on an empty list sends no request and ends the load-more state with hasMore
        // false.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // Advancing before the request makes the JSON carry the next page. A refresh always sends
        // page 0, whatever pageIndex holds.
        if (isAddingData) {
            pageIndex++
        }

        // The callbacks below capture this flag, and onAfter reads it to choose the empty-list
        // message.
        var loadingSuccess = true

        WebRequest.post(
            json = "{'account' : '${userInfo.account}', 'type' : '1', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '${pageSize}'}",
            fUrl = "li/getInmailsByType",
            onSuccess = { data ->
                loadingSuccess = true

                if (isAddingData) {
                    dataAdapter.data.addAll(data)
                    dataAdapter.notifyDataSetChanged()

                    // hasMore is true only for a full page. For example, 20 items returned gives
                    // true and 13 gives false.
                    srlMain?.endLoadMore(true, data.size() >= pageSize)
                } else {
                    dataAdapter.data = data
                    dataAdapter.notifyDataSetChanged()

                    // After a refresh only page 0 is held, so the next load-more asks for page 1.
                    pageIndex = 0

                    srlMain?.endRefresh(true)

                    // Only "has more" is passed; the first argument keeps its default
                    srlMain?.endLoadMore(hasMoreData = data.size() >= pageSize)
                }
            },
            onError = { _, _ ->
                loadingSuccess = false

                if (isAddingData) {
                    // Undoes the earlier increment so that a retry requests the same page again.
                    pageIndex--
                    srlMain?.endLoadMore(false)
                } else {
                    srlMain?.endRefresh(false)
                }
            },
            onNetError = {
                loadingSuccess = false

                if (isAddingData) {
                    // Same rollback as for a server error, here for a network failure.
                    pageIndex--
                    srlMain?.endLoadMore(false)
                } else {
                    srlMain?.endRefresh(false)
                }
            },
            onAfter = {
                llPic?.visibility = if (dataAdapter.data.size() > 0) View.GONE else View.VISIBLE
                if (dataAdapter.data.size() <= 0) {
                    // Only when the list is empty: the tip says there are no inmails if the last
                    // request succeeded, and suggests pulling to refresh if it failed.
                    tvPicTip?.setText(
                        if (loadingSuccess) {
                            R.string.noExclusiveInmail
                        } else {
                            R.string.noExclusiveInmailTryPullRefresh
                        }
                    )
                }
            }
        )
    }

    // Requires login and otherwise opens the login flow. It passes the item to
    // InmailTextItemDetailActivity as a JSON string with FLAG_ACTIVITY_CLEAR_TOP. If the item is
    // unread, it sets isRead on the adapter's entry, redraws that row and posts li/readInmail with
    // the item's id.
    fun onTextItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        startActivity(
            Intent(this, InmailTextItemDetailActivity::class.java).apply {
                putExtra("inmail", itemData.toString())
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        )

        if (!itemData.booleanValue("isRead")) {
            // Clamps the index into the list before indexing it. For example, index 25 with 20
            // items gives 19, and -3 gives 0.
            val nextIndex = when {
                itemIndex < 0 -> {
                    0
                }
                itemIndex >= dataAdapter.data.size() -> {
                    dataAdapter.data.size() - 1
                }
                else -> {
                    itemIndex
                }
            }
            dataAdapter.data[nextIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(nextIndex)

            WebRequest.post(
                json = "{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}",
                fUrl = "li/readInmail"
            )
        }
    }

    // Same flow as onTextItemClickHandler, but the detail screen is InmailImageItemDetailActivity.
    fun onImageItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        startActivity(
            Intent(this, InmailImageItemDetailActivity::class.java).apply {
                putExtra("inmail", itemData.toString())
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        )

        if (!itemData.booleanValue("isRead")) {
            val nextIndex = when {
                itemIndex < 0 -> {
                    0
                }
                itemIndex >= dataAdapter.data.size() -> {
                    dataAdapter.data.size() - 1
                }
                else -> {
                    itemIndex
                }
            }
            dataAdapter.data[nextIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(nextIndex)

            WebRequest.post(
                json = "{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}",
                fUrl = "li/readInmail"
            )
        }
    }

    // Same flow as onTextItemClickHandler, but the detail screen is
    // InmailButtonItemDetailActivity.
    fun onButtonItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }

        startActivity(
            Intent(this, InmailButtonItemDetailActivity::class.java).apply {
                putExtra("inmail", itemData.toString())
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        )

        if (!itemData.booleanValue("isRead")) {
            val nextIndex = when {
                itemIndex < 0 -> {
                    0
                }
                itemIndex >= dataAdapter.data.size() -> {
                    dataAdapter.data.size() - 1
                }
                else -> {
                    itemIndex
                }
            }
            dataAdapter.data[nextIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(nextIndex)

            WebRequest.post(
                json = "{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}",
                fUrl = "li/readInmail"
            )
        }
    }
}
