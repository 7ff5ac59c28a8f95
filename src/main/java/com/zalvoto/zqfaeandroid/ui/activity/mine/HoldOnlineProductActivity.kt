/*
 * Shows the signed-in user's held products as a paged, pull-to-refresh list and opens a detail
 * screen for a tapped item. onCreate sets up the title and list, then initData runs a step check
 * before starting the first refresh. Refresh and load-more both go through getData, which posts
 * one request and either replaces or appends the adapter's JsonArray. pageIndex is shared across
 * requests: refresh resets it, load-more advances it first and rolls it back on failure.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.HoldOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.hold_online_product_activity.*

class HoldOnlineProductActivity : BaseActivity() {   //已持有在售理财产品

    private val dataAdapter: HoldOnlineProductItemAdapter by lazy {
        HoldOnlineProductItemAdapter(this, this, JsonArray())
    }
    // Zero-based index of the last page loaded.
    private var pageIndex = 0
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hold_online_product_activity)
        initTitle()
        initViews()

        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.myHoldProduct)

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
        val appIns = AppApplication.instance
        // A null or false result both close the screen before any request is sent.
        val passStepFlag: Boolean? = appIns.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)
        if (passStepFlag == null) {
            finish()
            return
        }
        if (!passStepFlag) {
            finish()
            return
        }

        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // With an empty list there is no page to continue from, so load-more ends at once without
        // a request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.getUserInfo()
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // The index is raised before the request. For example, after page 0 the next request asks
        // for page 1, and a failure drops it back to 0.
        if (isAddingData) {
            pageIndex++
        }

        var loadingSuccess = true

        // The body is a JSON-like string with single quotes. A refresh always asks for page 0,
        // whatever pageIndex holds.
        val reqObj = "{'account' : '${userInfo.account}', 'memberAccount' : '${userInfo.hsMemberAccount}', 'pageIndex' : '" +
                (if (isAddingData) "$pageIndex" else "0") +
                "', 'pageSize' : '$pageSize'}"

        WebRequest.post(reqObj, "cr/getHoldOnlineProductList",
                onSuccess = { data ->
                    loadingSuccess = true
                    if (isAddingData) {
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()
                        // More pages are assumed only when a full page came back. For example, 20
                        // rows allow another load-more, but 13 rows end it.
                        srlMain?.endLoadMore(true, (data.size() >= pageSize))
                    } else {
                        dataAdapter.data = data
                        dataAdapter.notifyDataSetChanged()
                        // Reset after a successful refresh so the next load-more requests page 1.
                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        srlMain?.endLoadMore(null, (data.size() >= pageSize))
                    }
                },
                onError = { _, _ ->
                    loadingSuccess = false
                    if (isAddingData) {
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
                    val hasAnyData = dataAdapter.data.size() > 0
                    llPic?.visibility = if (hasAnyData) View.GONE else View.VISIBLE
                    if (!hasAnyData) {
                        // When the list is empty, the tip tells apart an empty result from a
                        // failed request. The failed case suggests pulling to refresh.
                        tvPicTip?.setText(if (loadingSuccess) R.string.noHoldProducts else R.string.noHoldProductsTryPullRefresh)
                    }
                })
    }

    fun onSeeDetailClickHandler(productName: String, productShortName: String, productCode: String) {
        // Rapid repeat taps are ignored.
        if (CommonUtil.isFastDoubleClick()) {
            return
        }

        val passStepFlag: Boolean? = AppApplication.instance.checkUserUndoneSteps(this,
                intArrayOf(1, 0, 0, 0, 0), true)
        // Here a null result opens the login flow instead of closing the screen.
        if (passStepFlag == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        if (!passStepFlag) {
            return
        }

        // All three values must be non-empty to open the detail screen. Otherwise an error toast
        // is shown.
        if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty()) {
            val intent = Intent(this, HoldOnlineProductDetailActivity::class.java)
            intent.putExtra("productName", productName)
            intent.putExtra("productShortName", productShortName)
            intent.putExtra("productCode", productCode)
            startActivity(intent)
        } else {
            R.string.itemArgumentsError.toast(this)
        }
    }
}
