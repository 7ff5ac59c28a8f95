/*
 * Shows a paged list of inmails of type '2' for the logged-in user, loaded from the server with
 * pull-to-refresh and load-more. Both gestures end in getData: a refresh replaces the adapter's
 * JsonArray and resets pageIndex to 0, while a load-more raises pageIndex before the request and
 * lowers it again if the request fails. After every request, an empty-state panel is shown or
 * hidden depending on whether the list has items. The three item click handlers open a detail
 * screen with the item passed as JSON text, and mark an unread item as read both in the list and
 * on the server.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.ProductInmailItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.R

class ProductInmailActivity : BaseActivity() {

    /**
     * Zero-based index of the last page loaded. Refresh always asks for page 0, and each load-more
     * asks for the page after this one.
     */
    private var pageIndex = 0
    /**
     * Sent as the page size. A reply with at least this many items means more may remain: for
     * example, 20 items keeps load-more enabled, while 13 turns it off.
     */
    private val pageSize = 20
    /**
     * Starts with an empty JsonArray. getData either swaps in a new array or appends to this one,
     * so the handlers' indexes refer to this array.
     */
    private val dataAdapter: ProductInmailItemAdapter by lazy { ProductInmailItemAdapter(this, this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_inmail_activity)
        // initViews must run before initData, because initData starts a refresh that relies on the
        // listeners initViews sets.
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.newProduct)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }
    }

    private fun initViews() {
        (findViewById<SharpRecyclerView>(R.id.srvMain).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(this)
        findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter
        findViewById<SlideDataLayout>(R.id.srlMain).setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                this@ProductInmailActivity.refresh()
            }
        })
        findViewById<SlideDataLayout>(R.id.srlMain).setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                this@ProductInmailActivity.loadMore()
            }
        })
    }

    private fun initData() {
        // With no logged-in user nothing can be requested, so the screen closes right away.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        findViewById<SlideDataLayout>(R.id.srlMain).codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun loadMore() {
        // Paging only makes sense after a first page exists. With an empty list, the load-more
        // state is closed without a request.
        if (dataAdapter.data.size() > 0)
            this.getData(true)
        else {
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo
                ?: run {
                    R.string.pleaseLoginFirst.toast(this)
                    finish()
                    return
                }
        // Raised before the request: after the first page (pageIndex 0), a load-more sends
        // pageIndex 1.
        if (isAddingData)
            pageIndex++
        var loadingSuccess = true
        // The body is a single-quoted JSON-like string. A refresh sends pageIndex 0 whatever the
        // field holds.
        WebRequest.post("{'account' : '${userInfo.account}', 'type' : '2', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}", "li/getInmailsByType",
                onSuccess = { data ->
                    loadingSuccess = true
                    if (isAddingData) {
                        // New items are appended to the same array the adapter already shows.
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, data.size() >= this@ProductInmailActivity.pageSize)
                    } else {
                        // A refresh replaces the whole list, dropping pages loaded earlier.
                        dataAdapter.data = data
                        dataAdapter.notifyDataSetChanged()
                        // Reset so that the next load-more asks for page 1.
                        pageIndex = 0
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                        // Re-enables or disables load-more based on whether this first page came
                        // back full.
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, data.size() >= this@ProductInmailActivity.pageSize)
                    }
                }, onError = { _, _ ->
            loadingSuccess = false
            if (isAddingData) {
                // Undoes the earlier increment so a retry asks for the same page again.
                pageIndex--
                findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
        }, onNetError = {
            loadingSuccess = false
            if (isAddingData) {
                // Same rollback for network failures as for server errors.
                pageIndex--
                findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else
                findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
        }, onAfter = {
            val has = dataAdapter.data.size() > 0
            findViewById<LinearLayout>(R.id.llPic)?.visibility = if (has) View.GONE else View.VISIBLE
            if (!has)
                findViewById<TextView>(R.id.tvPicTip)?.setText(if (loadingSuccess) R.string.noProductInmail else R.string.noProductInmailTryPullRefresh)
        })
    }

    /**
     * Without a user, this opens the login flow instead of the detail screen and does not mark the
     * item read.
     */
    fun onTextItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
                ?: run {
                    AppApplication.instance.openLoginFlow(this)
                    return
                }
        val intent = Intent(this, InmailTextItemDetailActivity::class.java)
        intent.putExtra("inmail", itemData.toString())
        // If the detail activity is already in the task, the activities above it are cleared and
        // it is reused rather than stacked again.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (!itemData.booleanValue("isRead")) {
            // Keeps the index inside the list: with 20 items, 25 becomes 19 and -1 becomes 0.
            val index = if (itemIndex < 0) 0 else if (itemIndex >= dataAdapter.data.size()) dataAdapter.data.size() - 1 else itemIndex
            // Changing the stored JsonObject marks the row read locally before the server replies.
            // Only that row is then redrawn.
            dataAdapter.data.get(index).jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(index)
            // Sent without callbacks, so a failure here leaves the local read mark unchanged.
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /**
     * Same flow as onTextItemClickHandler, but opens the image detail screen.
     */
    fun onImageItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
                ?: run {
                    AppApplication.instance.openLoginFlow(this)
                    return
                }
        val intent = Intent(this, InmailImageItemDetailActivity::class.java)
        intent.putExtra("inmail", itemData.toString())
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (!itemData.booleanValue("isRead")) {
            val index = if (itemIndex < 0) 0 else if (itemIndex >= dataAdapter.data.size()) dataAdapter.data.size() - 1 else itemIndex
            dataAdapter.data.get(index).jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(index)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /**
     * Same flow as onTextItemClickHandler, but opens the button detail screen.
     */
    fun onButtonItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        val userInfo = AppApplication.instance.userInfo
                ?: run {
                    AppApplication.instance.openLoginFlow(this)
                    return
                }
        val intent = Intent(this, InmailButtonItemDetailActivity::class.java)
        intent.putExtra("inmail", itemData.toString())
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        if (!itemData.booleanValue("isRead")) {
            val index = if (itemIndex < 0) 0 else if (itemIndex >= dataAdapter.data.size()) dataAdapter.data.size() - 1 else itemIndex
            dataAdapter.data.get(index).jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(index)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }
}
