/*
 * Shows the signed-in user's transferred online products as a paged list with pull-to-refresh and
 * load-more, and opens a detail screen for a chosen contract. After the view is created, the list
 * and its two listeners are set up and a refresh is started. Refresh and load-more both go through
 * getData, which posts the account, page index and page size. Its callbacks either replace or
 * append the adapter data and close the matching loading state, then toggle the empty placeholder.
 * The pageIndex field is shared across requests: it is raised before a load-more and lowered again
 * if that load fails.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.transfer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.MyTransferredOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyTransferredOnlineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.my_transferred_online_product_fragment.*

class MyTransferredOnlineProductFragment : BaseFragment() {
    // Built on first use with an empty JsonArray; a refresh replaces its data and a load-more
    // appends to it.
    private val dataAdapter: MyTransferredOnlineProductItemAdapter by lazy { MyTransferredOnlineProductItemAdapter(commonContext, this, JsonArray()) }
    //列表的分页页码，默认为第一页
    private var pageIndex = 0
    //列表的分页大小，默认每页20条数据
    private val pageSize = 20

    /*以下为系统方法*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View = inflater.inflate(R.layout.my_transferred_online_product_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs first so the adapter and listeners are in place before initData starts a
        // refresh.
        initViews()
        initData()
    }

    /*以下为初始化方法*/
    //初始化界面
    private fun initViews() {
        srvMain.layoutManager = LinearLayoutManager(commonContext)
        srvMain.adapter = dataAdapter

        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) = refresh()
        })
        srlMain?.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) = loadMore()
        })
    }

    //初始化数据
    private fun initData() {
        srlMain?.codeBeginRefreshing()
    }

    /*以下为页面的数据加载方法*/
    //刷新数据
    private fun refresh() = getData(false)

    //加载更多
    private fun loadMore() {
        // Load-more only asks for another page when the list already has rows; an empty list just
        // closes the load-more state.
        if (dataAdapter.data.size() > 0)
            getData(true)
        else
            srlMain?.endLoadMore(null, false)
    }

    //获取数据，判断是刷新数据还是加载更多
    private fun getData(isAddingData: Boolean = false) {
        //获取账户信息（必须已经登录）
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            // Without a signed-in user, the host activity is closed and no request is sent.
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }

        //页码的处理
        if (isAddingData)
            // Raised before the request so the body carries the next page: after a refresh it is
            // 0, so the first load-more asks for page 1 and the next for page 2. A refresh always
            // sends page 0.
            pageIndex++
        var operationSuccess = true

        //发送请求
        WebRequest.post("{'account' : '${userInfo.account}', 'purchaseStatus' : 'success', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}", "cr/getMyOnlineTransferredProducts",
                onSuccess = { data ->
                    operationSuccess = true
                    if (isAddingData) {
                        dataAdapter.data.addAll(data)
                        dataAdapter.notifyDataSetChanged()
                        // The second argument is true only for a full page, e.g. 20 rows with
                        // pageSize 20, since more may follow; 15 rows means the end was reached.
                        srlMain?.endLoadMore(true, data.size() >= pageSize)
                    } else {
                        dataAdapter.data = data
                        dataAdapter.notifyDataSetChanged()
                        // Reset only on a successful refresh, so the next load-more asks for page
                        // 1.
                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        srlMain?.endLoadMore(null, data.size() >= pageSize)
                    }
                },
                onError = { _, _ ->
                    operationSuccess = false
                    if (isAddingData) {
                        // Undoes the earlier increment so a retry asks for the same page; the
                        // network-error branch below does the same.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onNetError = { _ ->
                    operationSuccess = false
                    if (isAddingData) {
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onAfter = {
                    var hasData = dataAdapter.data.size() > 0

                    llPic?.visibility = if (hasData) View.GONE else View.VISIBLE
                    if (!hasData)
                        tvPicTip?.setText(if (operationSuccess) R.string.noTransferredProducts else R.string.noTransferredProductsTryPullRefresh)
                })
    }

    /*以下为事件响应处理*/
    fun onSeeDetailClickHandler(contractCode: String) {
        //BtnClickHandler防重复点击
        if (CommonUtil.isFastDoubleClick()) return

        //检查完成了[[登录]]流程，否则引导用户去登录
        val stepsDone = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        // The nullable result has three outcomes: null opens the login flow, false stops here, and
        // only true lets the handler go on.
        if (stepsDone == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        if (stepsDone == false) return

        //参数验证
        if (contractCode.isEmpty()) {
            R.string.itemArgumentsError.toast(commonContext)
            return
        }

        //成功进入详情
        startActivity(Intent(commonContext, MyTransferredOnlineProductDetailActivity::class.java).apply {
            putExtra("contractCode", contractCode)
            // With CLEAR_TOP, if a detail activity already sits in the task, the activities above
            // it are cleared instead of stacking a second copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
    }
}
