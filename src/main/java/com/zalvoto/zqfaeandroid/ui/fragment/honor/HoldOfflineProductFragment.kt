/*
 * Shows a paged list of offline products for the account in userInfo, fetched with WebRequest.post
 * from "cr/getHoldOfflineProductList" into a HoldOfflineProductItemAdapter. onViewCreated sets up
 * the title bar, the list and the refresh and load-more listeners of the SlideDataLayout, then
 * starts a refresh from code. Both listeners go through getData, which shares pageIndex and the
 * adapter's data array with them. A refresh replaces the rows and resets the page, while a
 * load-more advances the page and appends rows. After every request an empty-state picture is
 * shown or hidden, with a message that depends on whether the last request succeeded.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.honor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.HoldOfflineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.honor.HoldOfflineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast

class HoldOfflineProductFragment : HonorBaseFragment() {

    /**
     * Sent as pageSize and also used as the "more data" test: a response of 20 or more rows means
     * another page may exist, so 20 rows keeps load-more active and 7 rows marks the last page.
     */
    private val pageSize = 20
    /**
     * Zero-based page of the last successful load. Load-more increments it before sending, and
     * both error callbacks decrement it again, so a failed page is requested again on the next
     * attempt. A successful refresh sets it back to 0.
     */
    private var pageIndex = 0

    /**
     * Built lazily, on first use in initViews, with an empty JsonArray; getData either replaces or
     * appends to its data.
     */
    private val dataAdapter by lazy { HoldOfflineProductItemAdapter(commonContext, this, JsonArray()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.hold_offline_product_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
        // initViews runs before initData so that the adapter and both listeners are already
        // attached when initData starts the first refresh.
        initData()
    }

    private fun initTitle() {
        //titleBar
        val toolbar = view!!.findViewById<Toolbar>(R.id.tbTitle)
        // setTitleBarAppearancee is inherited from HonorBaseFragment and is called with its
        // spelling as it stands.
        setTitleBarAppearancee(toolbar)

        //titleName
        view!!.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.myHold)

        //返回按钮
        view!!.findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            (activity as BaseActivity).finish()
        }
    }

    private fun initViews() {
        view!!.findViewById<SharpRecyclerView>(R.id.srvMain).layoutManager = LinearLayoutManager(commonContext)

        //初始化SharpRecyclerView
        view!!.findViewById<SharpRecyclerView>(R.id.srvMain).adapter = dataAdapter

        view!!.findViewById<SlideDataLayout>(R.id.srlMain).setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        view!!.findViewById<SlideDataLayout>(R.id.srlMain).setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
    }

    private fun initData() {
        // Without a logged-in user nothing is loaded; the user sees a toast and the host activity
        // is closed.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
        view?.findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun loadMore() {
        // With an empty list, load-more only closes its footer through endLoadMore(null, false)
        // and sends no request, so paging begins only after a refresh has brought rows.
        if (dataAdapter.data.size() > 0)
            getData(true)
        else
            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
    }

    private fun getData(isAddingData: Boolean = false) {
        // Login is checked again on every request, not only in initData.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return

        } else {
            if (isAddingData)
                // Example: after a refresh pageIndex is 0, the first load-more asks for page 1,
                // and if that fails pageIndex returns to 0 so the next load-more asks for page 1
                // again.
                pageIndex ++

            var loadingSuccess = true
            // The body is a hand-built string with single-quoted values. A refresh always sends
            // page 0 whatever pageIndex holds. In every case onAfter hides the llPic empty view
            // when rows exist. Otherwise it shows llPic, and loadingSuccess picks between the
            // plain "no products" text and the "try pull refresh" text.
            WebRequest.post("{'account' : '${userInfo.account}', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}",
                    "cr/getHoldOfflineProductList",
                    onSuccess = {data ->
                        loadingSuccess = true

                        if (isAddingData) {
                            dataAdapter.data.addAll(data)
                            dataAdapter.notifyDataSetChanged()

                            //本次数据获取是否为最后一页
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, data.size() >= pageSize)

                        } else {
                            // A refresh replaces the whole array instead of merging into it, so
                            // rows from earlier pages are dropped.
                            dataAdapter.data = data
                            dataAdapter.notifyDataSetChanged()

                            //下一次加载数据，需要加载第一页
                            pageIndex = 0

                            //结束刷新
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                            //激活底部加载更多的模块，并判断是否有更多的数据可以加载
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(hasMoreData = data.size() >= pageSize)
                        }
                    },

                    onError = {code, _ ->
                        loadingSuccess = false

                        if(isAddingData){
                            //上一次加载数据失败，这一次重新加载上一次的数据
                            pageIndex --

                            //结束加载更多
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)

                        }else{
                            //结束刷新
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                        }
                    },
                    onNetError = {_ ->
                        loadingSuccess = false

                        if (isAddingData) {
                            //上一次加载数据失败，这一次重新加载上一次的数据
                            pageIndex --

                            //结束加载更多
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)

                        } else {
                            //结束刷新
                            view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                        }
                    },

                    onAfter = {
                        val hasData = dataAdapter.data.size() > 0
                        view?.findViewById<LinearLayout>(R.id.llPic)?.visibility = if (hasData) View.GONE else View.VISIBLE
                        if (!hasData)
                            view?.findViewById<TextView>(R.id.tvPicTip)?.setText(if (loadingSuccess) R.string.noHoldOfflineProducts else R.string.noHoldOfflineProductsTryPullRefresh)
                    }
            )
        }
    }

    /**
     * Opens HoldOfflineProductDetailActivity with productName, productCode and productShortName as
     * string extras.
     */
    fun onSeeDetailClickHandler(productName : String, productShortName : String, productCode : String) {
        // Taps that come too soon after the last one, as judged by CommonUtil.isFastDoubleClick,
        // are ignored.
        if (CommonUtil.isFastDoubleClick())
            return

        if (AppApplication.instance.userInfo == null)
            // When no user is logged in, the login flow is started instead of the detail screen.
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
        else
            startActivity(Intent(commonContext, HoldOfflineProductDetailActivity::class.java)
                    .putExtra("productName", productName)
                    .putExtra("productCode", productCode)
                    .putExtra("productShortName", productShortName))
    }
}
