/*
 * Shows a paged list of the logged-in user's products that are in "delegating" status for online
 * transfer, with pull-to-refresh, load-more and cancelling of a delegation. SlideDataLayout
 * callbacks lead to refresh() and loadMore(), and both end in getData. getData posts a query and
 * either replaces or appends the adapter's JsonArray, keeping pageIndex in step and rolling it
 * back on failure. A cancel goes through onCancelTransferProductClickHandler, a confirm dialog,
 * then cancelTransferProduct, which removes the matching row. After each load or cancel, a
 * placeholder picture with a tip is shown whenever the list is empty.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.MyTransferringOnlineProductItemAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import kotlinx.android.synthetic.main.my_transferring_online_product_fragment.*

// 我委托上架的在线产品
class MyTransferringOnlineProductFragment : BaseFragment() {
    // Zero-based index of the last page loaded. It is reset to 0 by a refresh, raised before a
    // load-more request and lowered again if that request fails.
    private var pageIndex : Int = 0
    // A response with fewer rows than this is treated as the last page.
    private val pageSize : Int = 20

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_transferring_online_product_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initData()
    }

    /**
     * 初始化视图控件
     */
    private fun initViews() {
        srvMain.layoutManager = LinearLayoutManager(commonContext)
        // This first access to the lazy dataAdapter creates it with an empty JsonArray.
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
        // initData never calls getData itself, so the first page arrives only through the refresh
        // listener registered in initViews.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun loadMore() {
        if(dataAdapter.data.size() > 0) {
            getData(true)
        }else{
            // With an empty list there is nothing to page after, so load-more ends with no further
            // pages and no request is sent.
            srlMain?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        // With no logged-in user it shows a toast, finishes the host activity and sends nothing;
        // the cast requires the host to be a BaseActivity.
        val user = AppApplication.instance.getUserInfo() ?: run {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }

        if(isAddingData) {
            // The index is raised before the request body is built, so the request asks for the
            // next page; after pages 0 and 1, pageIndex goes from 1 to 2.
            pageIndex++
        }

        // onAfter reads this to choose the placeholder tip; each result callback sets it first.
        var loadingSuccess = true

        // A refresh always asks for page 0 and a load-more asks for pageIndex; every value is sent
        // as a quoted string.
        WebRequest.post(
            "{'account' : '${user.account}', 'delegateStatus' : 'delegating', 'pageIndex' : '${if (isAddingData) {
                pageIndex
            } else {
                0
            }}', 'pageSize' : '${pageSize}'}",
            "cr/getMyOnlineTransferringProducts",
            onSuccess = {
                loadingSuccess = true

                if(isAddingData) {
                    dataAdapter.data.addAll(it)
                    dataAdapter.notifyDataSetChanged()
                    // More pages remain only when a full page came back: 20 rows means more, 13
                    // means none.
                    srlMain?.endLoadMore(true, (it.size() < pageSize).not())
                }else{
                    // A refresh replaces the whole array instead of merging into it.
                    dataAdapter.data = it
                    dataAdapter.notifyDataSetChanged()
                    // After this reset, the next load-more asks for page 1.
                    pageIndex = 0
                    srlMain?.endRefresh(true)
                    // Same full-page rule as load-more, written as size >= pageSize.
                    srlMain?.endLoadMore(null, (it.size() >= pageSize))
                }
            },
            onError = { _, _ ->
                loadingSuccess = false

                if(isAddingData){
                    // Rolls the index back so a retried load-more asks for the same page again.
                    pageIndex--
                    srlMain?.endLoadMore(false)
                }else{
                    srlMain?.endRefresh(false)
                }
            },
            onNetError = {
                loadingSuccess = false

                if(isAddingData){
                    // Same rollback for a network failure.
                    pageIndex--
                    srlMain?.endLoadMore(false)
                }else{
                    srlMain?.endRefresh(false)
                }
            },
            onAfter = {
                // 显示占位图
                val hasData = dataAdapter.data.size() > 0

                llPic?.visibility = if (hasData) {
                    View.GONE
                }else {
                    View.VISIBLE
                }

                if(!hasData) {
                    // An empty list after success says there are no products; after a failure the
                    // tip asks for a pull to refresh.
                    tvPicTip?.setText(if(loadingSuccess){
                        R.string.noTransferringProducts
                    }else{
                        R.string.noTransferringProductsTryPullRefresh
                    })
                }
            }
        )
    }

    // Looks up the row by transfer.delegationCode and removes only the first match; if no row
    // matches, the list is left unchanged.
    private fun cancelTransferProduct(userAccount : String, delegationCode : String, isAuthorizeOrganization : Boolean) {
        WebRequest.post(
            "{'memberAccount' : '${userAccount}', 'delegationCode' : '${delegationCode}', 'isAuthorizeOrganization' : '${isAuthorizeOrganization}'}",
            "cr/cancelMyHangingOnlineProduct",
            fragmentManager,
            srlMain,
            onSuccess = {
                R.string.cancelTransferProductSuccess.toast(commonContext)

                var position = dataAdapter.data.map { it.jsonObjectValue() }.indexOfFirst { it.jsonObjectValue("transfer").stringValue("delegationCode") == delegationCode.toString() }

                if(position >= 0) {
                    dataAdapter.data.remove(position)
                    // Only the removed row is notified, instead of redrawing the whole list.
                    dataAdapter.notifyItemRemoved(position)
                }

                // 显示占位图
                val hasData = dataAdapter.data.size() > 0

                llPic?.visibility = if (hasData) {
                    View.GONE
                }else {
                    View.VISIBLE
                }

                if(!hasData) {
                    // This request succeeded, so the plain "no products" tip is always used here.
                    tvPicTip?.setText(R.string.noTransferringProducts)
                }
            }
        )
    }

    // The adapter receives this fragment as well as its context.
    private val dataAdapter : MyTransferringOnlineProductItemAdapter by lazy {
        MyTransferringOnlineProductItemAdapter(commonContext, this, JsonArray())
    }

    // Ignores fast repeat taps. It opens the login flow when no user is logged in, and it needs a
    // fragment manager and a non-empty delegationCode before showing the confirm dialog.
    fun onCancelTransferProductClickHandler(delegationCode: String, isAuthorizeOrganization : Boolean) {
        if(CommonUtil.isFastDoubleClick().not()) {
            val user = AppApplication.instance.getUserInfo() ?: run {
                AppApplication.instance.openLoginFlow(activity as BaseActivity)
                return
            }

            if (fragmentManager != null && delegationCode.length > 0) {
                AppApplication.instance.generateCiDialog(
                    getString(R.string.sureToCancelDelegate),
                    getString(R.string.sureToCancelDelegateTip),
                    getString(R.string.backout),
                    getString(R.string.cancel),
                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                        override fun onConfirmButton() {
                            // Uses the user captured when the dialog was built and sends its
                            // hsMemberAccount, not the account used by getData.
                            cancelTransferProduct(user.hsMemberAccount, delegationCode.toString(), isAuthorizeOrganization)
                        }
                    }
                ).show(fragmentManager!!)
            } else {
                // A missing fragment manager or an empty delegationCode only shows a toast; no
                // dialog and no request follow.
                R.string.itemArgumentsError.toast(commonContext)
            }
        }
    }
}
