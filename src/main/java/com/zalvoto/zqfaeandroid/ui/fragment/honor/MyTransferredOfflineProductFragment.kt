/*
 * Shows a paged, pull-to-refresh list of the logged-in user's transferred offline products from
 * the "cr/getMyOfflineTransferredProducts" request. Once the view exists, the list gets its
 * adapter and the slide layout gets refresh and load-more listeners, both of which end in getData.
 * getData posts the account, page index and page size, then either replaces or extends the
 * adapter's JsonArray. pageIndex tracks the last page loaded, and onAfter shows an empty-state
 * picture and tip whenever the list stays empty, with the tip depending on whether the load
 * succeeded. With no logged-in user, a toast is shown and the hosting activity is closed.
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
import com.zalvoto.zqfaeandroid.component.adapter.MyTransferredOfflineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.extension.toast

/**
 * description: fragment: 我的线下产品转让
 */
class MyTransferredOfflineProductFragment : HonorBaseFragment() {

    /**
     * Index of the last page appended; reset to 0 after each refresh and rolled back when a
     * load-more fails.
     */
    private var pageIndex = 0
    /**
     * A page shorter than this is taken as the last one, e.g. 13 rows turns load-more off.
     */
    private val pageSize = 20

    /**
     * Lazy, so commonContext is only read when the list is first wired in initViews.
     */
    private val dataAdapter by lazy {
        MyTransferredOfflineProductItemAdapter(commonContext, JsonArray())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.my_transferred_offline_product_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initData()
    }

    private fun initViews() {
        // 初始化列表
        (requireView().findViewById<SharpRecyclerView>(R.id.srvMain)).layoutManager = LinearLayoutManager(commonContext)
        (requireView().findViewById<SharpRecyclerView>(R.id.srvMain)).adapter = dataAdapter

        // 初始化下拉刷新控件
        requireView().findViewById<SlideDataLayout>(R.id.srlMain).setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) { refresh() }
        })
        requireView().findViewById<SlideDataLayout>(R.id.srlMain).setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) { loadMore() }
        })
    }

    /**
     * Closes the activity before any request is made when no user is logged in; otherwise the
     * first load is started through the slide layout.
     */
    private fun initData() {
        val userInfo = AppApplication.getInstance().userInfo

        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }

        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Load-more only requests a page once a refresh has filled the list; on an empty list the
        // footer is just closed.
        if (dataAdapter.data.size() > 0) getData(true)
        else requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
    }

    /**
     * isAddingData true appends the next page, while false reloads page 0 and replaces the list.
     */
    private fun getData(isAddingData : Boolean = false) {
        val userInfo = AppApplication.getInstance().userInfo

        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }

        // Incremented before the request so the body carries the new page; e.g. from 0 it asks for
        // page 1.
        if (isAddingData) pageIndex++

        var loadingSuccess = true

        // The body is a hand-built single-quoted JSON string, and a refresh always sends pageIndex
        // 0 whatever pageIndex holds.
        WebRequest.post("{'account' : '${userInfo.account}', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '${pageSize}'}",
                "cr/getMyOfflineTransferredProducts", onSuccess = { data ->
            loadingSuccess = true

            if (isAddingData) {
                dataAdapter.data.addAll(data)
                dataAdapter.notifyDataSetChanged()
                // The second argument says whether more pages may follow: a full page of 20 keeps
                // load-more active.
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, data.size() >= pageSize)
            } else {
                dataAdapter.data = data
                dataAdapter.notifyDataSetChanged()
                // Resets paging so the next load-more asks for page 1.
                pageIndex = 0

                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                // After a refresh, the footer state follows whether the first page came back full.
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(hasMoreData = data.size() >= pageSize)
            }

        }, onError = { _, _ ->
            loadingSuccess = false
            if (isAddingData) {
                // Undoes the earlier increment so a retry requests the same page again.
                pageIndex--
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)

        }, onNetError = {
            loadingSuccess = false
            if (isAddingData) {
                // Same rollback as the server-error path, so a network failure also leaves
                // pageIndex on the last page loaded.
                pageIndex--
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)

        }, onAfter = {
            val hasData = dataAdapter.data.size() > 0

            view?.findViewById<LinearLayout>(R.id.llPic)?.visibility = if (hasData) View.GONE else View.VISIBLE

            if (!hasData) view?.findViewById<TextView>(R.id.tvPicTip)?.setText(
                    if (loadingSuccess) R.string.noTransferredOfflineProducts else R.string.noTransferredOfflineProductsTryPullRefresh
            )
        })
    }

}
