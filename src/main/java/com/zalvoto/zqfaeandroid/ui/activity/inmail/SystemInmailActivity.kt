/*
 * Shows a paged list of the logged-in user's system inbox messages, fetched from the
 * "li/getInmailsByType" endpoint with type 0 and shown in srvMain through SystemInmailItemAdapter.
 * Pull-to-refresh and load-more on srlMain both go through getData. On a refresh, getData replaces
 * the adapter's JsonArray and resets pageIndex. On load-more, it appends a page and advances
 * pageIndex, then rolls the counter back if the request fails. After every request, an empty-list
 * placeholder is shown or hidden. The public click handlers, one per message kind, each open a
 * detail activity with the item as JSON and, if it is unread, mark it read locally and on the
 * server.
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
import com.zalvoto.zqfaeandroid.component.adapter.SystemInmailItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import kotlinx.android.synthetic.main.system_inmail_activity.*

/** 系统消息列表 */
class SystemInmailActivity : BaseActivity() {
    // Counts the pages appended since the last successful refresh. A refresh always requests page
    // 0 and then sets this back to 0.
    private var pageIndex: Int = 0//加载更多后的内容页索引，下拉刷新后清0
    // Sent to the server as the page size and also used as the threshold for more data: a page
    // shorter than this, say 12 items, turns load-more off.
    private val pageSize: Int = 20

    // Built lazily on first use in initViews. It starts with an empty JsonArray that getData later
    // replaces or extends.
    private val dataAdapter by lazy { SystemInmailItemAdapter(this, this, JsonArray()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.system_inmail_activity)

        // The order matters: initViews must attach the adapter and listeners before initData
        // starts the first refresh.
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.systemMessage)

        itvLeft.setOnClickListener { finish() }
    }

    // Turning off change animations keeps notifyItemChanged, which runs when an item is marked
    // read, from playing the RecyclerView change animation on that row.
    private fun initViews() {
        (srvMain.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        srvMain.layoutManager = LinearLayoutManager(this)
        srvMain.adapter = dataAdapter
        // Both the refresh and load-more callbacks lead into getData; the head, tail and content
        // views they receive are not used.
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
        // With no logged-in user nothing can be fetched, so the screen shows a toast and closes
        // instead of loading.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish();return
        }

        // No request is made here directly. The first data depends on srlMain's refresh, which
        // initViews wires to refresh().
        srlMain.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun loadMore() {
        // Load-more needs a first page to exist. With an empty list, it ends the load-more state
        // with a null result and no further loading, and makes no request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        // Login is checked again here because refresh and load-more can run at any time after
        // onCreate.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish();return
        }

        // For load-more, the counter is advanced before the request. For example, after one
        // appended page it goes from 1 to 2, and page 2 is requested.
        if (isAddingData) {
            pageIndex++
        }
        // Shared by the callbacks below, so that onAfter can tell success from failure when
        // choosing the placeholder text.
        var loadingSuccess = true

        // The body is a single-quoted, JSON-like string built by interpolation. A refresh always
        // sends pageIndex 0, whatever the counter holds.
        WebRequest.post("{'account' : '${userInfo.account}', 'type' : '0', 'pageIndex' : '${if(isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}",
                "li/getInmailsByType",
                onSuccess = { data: JsonArray ->
                    loadingSuccess = true
                    if (isAddingData) {
                        // An appended page is added to the same JsonArray the adapter holds, and
                        // then the whole list is redrawn.
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()

                        // Reports a successful load-more. The second argument says whether more
                        // may follow: a page of 20 keeps load-more on, while a page of 7 turns it
                        // off.
                        srlMain?.endLoadMore(true, when {
                            data.size() < pageSize -> false
                            else -> true
                        })
                    } else {
                        // A refresh replaces the list outright and restarts paging, so the next
                        // load-more asks for page 1.
                        dataAdapter.data = data
                        dataAdapter.notifyDataSetChanged()

                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        // Also resets load-more after a refresh, turning it back on only if a full
                        // page came back.
                        srlMain?.endLoadMore(null, when {
                            data.size() < pageSize -> false
                            else -> true
                        })
                    }
                },
                onError = { _, _ ->
                    loadingSuccess = false
                    if (isAddingData) {
                        // Undoes the increment made before the request, so a retry asks for the
                        // same page; for example, 2 goes back to 1.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onNetError = { _ ->
                    loadingSuccess = false
                    if (isAddingData) {
                        // Network failures roll back the page counter and end the spinner in the
                        // same way as the server errors above.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onAfter = {
                    val listEmpty = dataAdapter.data.size() <= 0
                    llPic?.visibility = if (listEmpty) View.VISIBLE else View.GONE
                    if (listEmpty) {
                        // With an empty list, the text separates a failed load, which suggests
                        // pulling to refresh, from a successful load that returned no messages.
                        tvPicTip?.text = if (loadingSuccess) getString(R.string.noSystemInmail) else getString(R.string.noSystemInmailTryPullRefresh)
                    }
                }
        )
    }

    /** 点击某条文字图文的处理事件 */
    fun onTextItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Opens the text message detail screen, passing the whole item as a JSON string under
        // "inmail". Without a user, it starts the login flow instead.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        // With FLAG_ACTIVITY_CLEAR_TOP, if the detail activity is already in the task, the
        // activities above it are cleared instead of another copy being stacked.
        startActivity(Intent(this, InmailTextItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        // Only unread items are updated. The flag is set on the item at that position in the
        // adapter's data, the row is redrawn, and the server is told; the result of the server
        // call is not awaited.
        if (!itemData.booleanValue("isRead")) {
            // Clamps the given position into the list. With 5 items, -1 becomes 0 and 7 becomes 4.
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            // If the item has no integer "id", a fixed fallback value is sent in its place.
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条图文的处理事件 */
    fun onImageItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow as onTextItemClickHandler, but opens
        // InmailImageItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailImageItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            // Uses the same clamping as in the text handler, so an out-of-range position still
            // updates the first or last row.
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条功能按钮的处理事件 */
    fun onButtonItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for button messages, opening InmailButtonItemDetailActivity with
        // the item JSON.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailButtonItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条已购买确认消息的处理事件 */
    fun onBuySuccessItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for purchase-confirmation messages, opening
        // InmailBuySuccessItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailBuySuccessItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条已开始收益消息的处理事件 */
    fun onStartValueItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for messages opened with InmailStartValueItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailStartValueItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条变现消息的处理事件 */
    fun onRedeemItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for redeem messages, opening InmailRedeemItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailRedeemItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条回款消息的处理事件 */
    fun onPayBackItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for pay-back messages, opening InmailPayBackItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailPayBackItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条转让已出售消息的处理事件 */
    fun onTransferSoldItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for transfer-sold messages, opening
        // InmailTransferSoldItemDetailActivity.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailTransferSoldItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }

    /** 点击某条转让已购买消息的处理事件 */
    fun onTransferBuyItemClickHandler(itemIndex: Int, itemData: JsonObject) {
        // Follows the same flow for transfer-buy messages, opening
        // InmailTransferBuyItemDetailActivity. Any change to the read-marking steps has to be
        // repeated in every handler, because each one carries its own copy.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(this);return
        }

        startActivity(Intent(this, InmailTransferBuyItemDetailActivity::class.java).apply {
            putExtra("inmail", itemData.toString())
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        if (!itemData.booleanValue("isRead")) {
            val fixedIndex = Math.min(Math.max(itemIndex, 0), dataAdapter.data.size() - 1)
            dataAdapter.data[fixedIndex].jsonObjectValue().addProperty("isRead", true)
            dataAdapter.notifyItemChanged(fixedIndex)
            WebRequest.post("{'account' : '${userInfo.account}', 'inmailId' : '${itemData.int_("id") ?: -999}'}", "li/readInmail")
        }
    }
}
