/*
 * Shows the signed-in user's offline contracts in a paged, pull-to-refresh list and opens a
 * contract's detail screen when one is chosen. Once the view exists, the title bar and list are
 * wired up, and a refresh starts only if a user is logged in. Refresh and load-more both go
 * through getData, which posts the account and page to "cr/getOfflineContractList" and then
 * replaces or extends the adapter's JsonArray. pageIndex is shared between requests, and after
 * every request the empty-state panel is shown or hidden.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.honor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.ContractOfflineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.honor.OfflineContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.contract_offline_product_fragment.*

class ContractOfflineProductFragment : HonorBaseFragment() {

    // Lazily built so commonContext is only read once it is first used; it starts with an empty
    // JsonArray until the first response arrives.
    private val dataAdapter: ContractOfflineProductItemAdapter by lazy {
        ContractOfflineProductItemAdapter(commonContext, this, JsonArray())
    }
    // Zero-based index of the last page loaded: a refresh resets it to 0, a load-more raises it
    // before the request, and a failed load-more lowers it again.
    private var pageIndex = 0
    private val pageSize = 20

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.contract_offline_product_fragment, container, false)
    }

    // Order matters: the list and its refresh listeners must be attached in initViews before
    // initData starts the first refresh.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        setTitleBarAppearancee(tbTitle)
        tvTitle.text = getString(R.string.myContract)
        itvLeft.setOnClickListener {
            (activity as BaseActivity).finish()
        }
    }

    private fun initViews() {
        srvMain.layoutManager = LinearLayoutManager(commonContext)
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
        if (AppApplication.getInstance().userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Paging only makes sense after a first page exists, so an empty list ends the load-more
        // at once with no more data.
        if (dataAdapter.data.size() > 0)
            getData(true)
        else srlMain?.endLoadMore(null, false)
    }

    private fun getData(isAddingData: Boolean = false) {
        val loginInfo = AppApplication.getInstance().userInfo
        if (loginInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
        // Raised before the request is built: after a refresh the index is 0, so the first
        // load-more asks for page 1.
        if (isAddingData) {
            pageIndex++
        }
        // A refresh always asks for page 0, whatever pageIndex holds; every value is sent as a
        // quoted string.
        val requestBody = "{'account' : '" + loginInfo.account + "', 'pageIndex' : '" + (if (isAddingData) pageIndex else 0) + "', 'pageSize' : '" + pageSize + "'}"
        // Read by onAfter to choose between the two empty-list messages.
        var loadingSuccess = true
        WebRequest.post(requestBody, "cr/getOfflineContractList", onSuccess = { it: JsonArray ->
            loadingSuccess = true
            //没有错误的回调
            if (isAddingData) {
                dataAdapter.data.addAll(it)
                dataAdapter.notifyDataSetChanged()
                // More data is assumed only when a full page came back: 20 items means more may
                // follow, while 13 ends paging.
                srlMain?.endLoadMore(true, if (it.size() < pageSize) false else true)
            } else {
                // A refresh replaces the whole list and puts paging back at page 0.
                dataAdapter.data = it
                dataAdapter.notifyDataSetChanged()
                pageIndex = 0
                srlMain?.endRefresh(true)
                srlMain?.endLoadMore(hasMoreData = if (it.size() >= pageSize) true else false)
            }
        }, onError = { _: Int, _: String ->
            loadingSuccess = false
            if (isAddingData) {
                // Undoes the increment from before the request, so the next load-more asks for the
                // same page again.
                pageIndex--
                srlMain?.endLoadMore(false)
            } else srlMain?.endRefresh(false)
        }, onNetError = { _ ->
            loadingSuccess = false
            if (isAddingData) {
                pageIndex--
                srlMain?.endLoadMore(false)
            } else srlMain?.endRefresh(false)
        }, onAfter = {
            val isDataExist = dataAdapter.data.size() > 0
            llPic?.visibility = if (isDataExist) View.GONE else View.VISIBLE
            if (!isDataExist) {
                // The message depends on whether the last request succeeded, so a failure can
                // suggest pulling to refresh.
                tvPicTip?.setText(if (loadingSuccess) R.string.noHonorContracts else R.string.noHonorContractsTryPullRefresh)
            }
        })
    }

    fun onSeeDetailClickHandler(productName: String, productShortName: String, productCode: String,
                                contractCode: String) {
        // Repeated rapid taps are ignored so the detail screen is not started twice.
        if (CommonUtil.isFastDoubleClick()) {
            return
        }
        if (AppApplication.getInstance().userInfo == null) {
            // Unlike initData, which closes the screen, a logged-out tap here starts the login
            // flow instead.
            AppApplication.getInstance().openLoginFlow(activity as BaseActivity)
            return
        }
        // All four values must be non-empty; otherwise an error toast is shown and no screen is
        // opened.
        if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty()
                && contractCode.isNotEmpty()) {
            val intent = Intent(commonContext, OfflineContractDetailActivity::class.java)
            intent.putExtra("productName", productName)
            intent.putExtra("productShortName", productShortName)
            intent.putExtra("productCode", productCode)
            intent.putExtra("contractCode", contractCode)
            startActivity(intent)
        } else {
            R.string.itemArgumentsError.toast(commonContext)
        }
    }
}
