/*
 * Shows the signed-in user's products awaiting offline transfer, loaded 20 at a time from a POST
 * endpoint, with pull-to-refresh and load-more. onViewCreated wires the list and slide layout,
 * then initData either closes the activity when no user is signed in or starts refreshing from
 * code. getData and its callbacks share pageIndex and the adapter's data array: a refresh replaces
 * the rows and resets pageIndex to 0, and a load-more appends rows. After each request, onAfter
 * shows the empty-state picture and tip when no rows remain, with a different tip after a failure.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.honor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.MyTransferringOfflineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.extension.toast

/**
 * 我的待线下调拨产品Fragment
 *
 */

class MyTransferringOfflineProductFragment : HonorBaseFragment() {
    /**
     * Lazy, so commonContext is first read in initViews once the view exists. The adapter starts
     * with an empty array that getData later replaces or extends.
     */
    private val dataAdapter: MyTransferringOfflineProductItemAdapter by lazy { MyTransferringOfflineProductItemAdapter(commonContext, JsonArray()) }

    /**
     * Zero-based index of the last page loaded. It is raised before a load-more request and
     * lowered again if that request fails.
     */
    private var pageIndex = 0
    private val pageSize = 20

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_transferring_offline_product_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    private fun initViews() {
        requireView().findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(commonContext)
        requireView().findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter
        requireView().findViewById<SlideDataLayout>(R.id.srlMain).setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        requireView().findViewById<SlideDataLayout>(R.id.srlMain).setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
    }

    private fun initData() {
        // With no signed-in user nothing can be requested, so the host activity, cast to
        // BaseActivity, is finished instead of loading.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
        // Puts the layout into its refreshing state from code, with no pull gesture from the user.
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // An empty list has no page to continue from, so load-more is ended at once without a
        // request.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo
        // userInfo is read again at request time rather than taken from initData's earlier check.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
        // Example: with pages 0 and 1 loaded, pageIndex is 1, so load-more raises it to 2 and
        // requests page 2. If that fails, pageIndex returns to 1, so the next attempt asks for
        // page 2 again.
        if (isAddingData) pageIndex++
        var loadingSuccess = true
        // The body is built by joining strings, with every value in single quotes. A refresh
        // always sends page 0, whatever pageIndex holds.
        WebRequest.post("{'account' : '" + userInfo.account
                + "', 'pageIndex' : '" + (if (isAddingData) pageIndex else 0)
                + "', 'pageSize' : '" + pageSize + "'}",
                "cr/getMyOfflineTransferringProducts",
                onSuccess = {
                    loadingSuccess = true
                    if (isAddingData) {
                        dataAdapter.data.addAll(it)
                        dataAdapter.notifyDataSetChanged()
                        // The second argument tests whether the page came back full: 20 rows gives
                        // true, 13 gives false.
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, it.size() >= pageSize)
                    } else {
                        // Replacing the array drops any appended pages, and the reset pageIndex
                        // makes the next load-more request page 1.
                        dataAdapter.data = it
                        dataAdapter.notifyDataSetChanged()
                        pageIndex = 0
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, it.size() >= pageSize)
                    }
                },
                onError = { _, _ ->
                    loadingSuccess = false
                    if (isAddingData) {
                        // Undoes the increment made before the request.
                        pageIndex--
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    } else {
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onNetError = {
                    loadingSuccess = false
                    if (isAddingData) {
                        // Network failures get the same rollback as server errors.
                        pageIndex--
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    } else {
                        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onAfter = {
                    val hasData = dataAdapter.data.size() > 0
                    view?.findViewById<LinearLayout>(R.id.llPic)?.visibility = if (hasData) View.GONE else View.VISIBLE
                    if (!hasData)
                        view?.findViewById<TextView>(R.id.tvPicTip)?.setText(if (loadingSuccess) R.string.noTransferringOfflineProducts else R.string.noTransferringOfflineProductsTryPullRefresh)
                })
    }
}
