/*
 * Shows a paged list of honor transfer products loaded from the server, with pull-to-refresh and
 * pull-up load-more. Once the view exists, the list and both listeners are wired up, and then a
 * refresh is started from code. Both gestures go through getData, which posts the user's tag
 * values and account with a page index and size. The result either replaces or extends the
 * adapter's data. pageIndex is shared between requests: it is raised before a load-more request,
 * rolled back if that request fails, and reset after a refresh.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.finance

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.HonorTransferProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.honor_transfer_fragment.*

/**
 * 荣誉转让商品列表子页签内容
 */
class HonorTransferFragment : BaseFragment() {
    // Index of the last page added to the list. It is 0 after a refresh; after a refresh and two
    // successful load-mores it is 2.
    private var pageIndex = 0
    private val pageSize = 20
    // Built lazily on first use in initViews, so the activity is attached when the cast to
    // BaseActivity runs.
    private val dataAdapter: HonorTransferProductItemAdapter by lazy {
        HonorTransferProductItemAdapter(commonContext, JsonArray(), activity as BaseActivity, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.honor_transfer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this pair of request and result codes reloads the list; any other result is
        // ignored.
        if (requestCode == 8000 && resultCode == 1000) {
            srlMain.codeBeginRefreshing()
        }
    }

    private fun initViews() {
        // 列表
        brvMain.setLayoutManager(LinearLayoutManager(context))
        brvMain.adapter = dataAdapter

        // 下拉刷新与上拉加载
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
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Load-more on an empty list sends no request and just closes the load-more state with no
        // more data.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    /**
     * 获取荣誉转让产品信息
     */
    private fun getData(isAddingData: Boolean = false) {
        val user = AppApplication.instance.userInfo
        // With no logged-in user, the method returns before pageIndex or the adapter is touched.
        if (user == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            return
        }
        val f = user.userTag.stringValue("f")
        val s = user.userTag.stringValue("s")
        val t = user.account

        // The index is raised before the request so that it asks for the next page; both failure
        // callbacks lower it again.
        if (isAddingData) {
            pageIndex++
        }

        var loadingSuccess = true
        // A refresh always asks for page 0. A load-more from pageIndex 2 asks for page 3.
        val requestString =
                "{'f' : '$f', 's' : '$s', 't' : '$t', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}"
        WebRequest.post(json = requestString,
                fUrl = "cr/getOfflineTransferProducts",
                onSuccess = {
                    loadingSuccess = true

                    if (isAddingData) {
                        dataAdapter.data.addAll(it)
                        dataAdapter.notifyDataSetChanged()

                        // More data is offered only when a full page came back: 20 items allows
                        // another load, while 7 items does not.
                        srlMain?.endLoadMore(true, it.size() >= pageSize)
                    } else {
                        dataAdapter.data = it
                        dataAdapter.notifyDataSetChanged()

                        // The new first page replaces the list, so the next load-more asks for
                        // page 1.
                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        srlMain?.endLoadMore(null, it.size() >= pageSize)
                    }
                },
                onError = { _: Int, _: String ->
                    // 其他返回值为加载失败
                    loadingSuccess = false
                    if (isAddingData) {
                        // Rolling back lets the next pull-up ask for the same page again.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                }, onNetError = {
            loadingSuccess = false
            if (isAddingData) {
                pageIndex--
                srlMain?.endLoadMore(false)
            } else {
                srlMain?.endRefresh(false)
            }
        }, onAfter = {
            val hasData = dataAdapter.data.size() > 0
            llPic?.visibility = if (hasData) View.GONE else View.VISIBLE
            if (!hasData) {
                // The tip depends on the last request: success means there really are no products,
                // while failure suggests pulling to refresh.
                tvPicTip?.setText(if (loadingSuccess) R.string.noHonorTransferProduct else R.string.noHonorTransferProductTryPullRefresh)
            }
        })
    }
}
