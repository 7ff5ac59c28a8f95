/*
 * Shows the paged investment records of one product in a list that supports pull-to-refresh and
 * load-more. Intent extras supply the title, product name, issue amount, product code and record
 * name. Once the extras and the user's step check pass, a refresh starts, which calls
 * getData(false); load-more calls getData(true). Both paths share pageIndex and dataAdapter. After
 * every request, the empty placeholder or the list is shown depending on whether the adapter holds
 * any rows.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.InvestmentRecordItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.investment_record_activity.*

/**
 * 投资记录
 */
class InvestmentRecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.investment_record_activity)

        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        // A missing titleStr extra leaves the title blank instead of failing.
        tvTitle.text = intent.getStringExtra("titleStr") ?: ""
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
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

        srvMain.layoutManager = LinearLayoutManager(this)
        // This first access creates the lazy adapter with an empty array, so the list starts with
        // no rows.
        srvMain.adapter = dataAdapter
    }

    private var productCode: String = ""    // 产品代码
    private var investmentRecordName: String = ""  // 投资名词
    private fun initData() {
        tvProductName.text = intent.getStringExtra("productShortName") ?: ""
        // A missing issuanceAmount is formatted as "0" rather than skipped.
        tvIssueAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(intent.getStringExtra("issuanceAmount") ?: "0"))  // 发行金额
        productCode = intent.getStringExtra("productCode") ?: ""
        investmentRecordName = intent.getStringExtra("investmentRecordName") ?: ""

        // The placeholder gets its pull-to-refresh wording before validation, so it reads sensibly
        // while the list is still empty.
        tvPicTip.text = String.format(getString(R.string.noTryPullRefreshFormatStr), investmentRecordName)
        // The product code goes into every request and the record name into every placeholder
        // text, so the screen closes if either is empty.
        if (productCode.isEmpty() || investmentRecordName.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // 检测用户可做步骤
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this,
                intArrayOf(1, 0, 0, 1, 0),
                false)
        // A null result and a false result both close the screen; only true lets the first load
        // begin.
        if (checkResult == null) {
            finish()
            return
        }
        if (!checkResult) {
            finish()
            return
        }

        // In this activity, the first page is loaded only through this call, not through a direct
        // getData call.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Loading more is refused while the list is empty, so a later page is never requested
        // before page 0 has arrived.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)   // 当前适配器内无数据
        }
    }


    /**
     * 获取列表
     * @param isAddingData 是否正在添加数据
     */
    private val pageSize = 20
    private var pageIndex = 0
    // pageIndex counts pages already appended. A refresh always sends 0 and resets it on success.
    // A load-more increments it before sending, so the first load-more after a refresh sends 1.
    // The onAfter step runs after every outcome and, when no rows remain, picks between the "none"
    // text and the "try pulling to refresh" text using loadingSuccess.
    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // onAfter reads this flag to decide which empty-list text to show.
        var loadingSuccess = true  // 是否加载成功
        if (isAddingData) pageIndex++
        WebRequest.post("{'productCode' : '$productCode', 'pageIndex' : '${(if (isAddingData) pageIndex else 0)}', 'pageSize' : '$pageSize'}",
                "cr/getOnlineProductInvestmentRecord",
                onSuccess = { result ->
                    loadingSuccess = true
                    if (isAddingData) {
                        dataAdapter.data.addAll(result)
                        dataAdapter.notifyDataSetChanged()
                        // A full page means more may follow. With a pageSize of 20, receiving 20
                        // rows keeps load-more enabled, while receiving 13 ends it.
                        srlMain?.endLoadMore(true, result.size() >= pageSize)
                    } else {
                        // A refresh replaces all rows rather than appending, so the page count
                        // restarts at 0.
                        dataAdapter.data = result
                        dataAdapter.notifyDataSetChanged()
                        pageIndex = 0
                        srlMain?.endRefresh(true)
                        srlMain?.endLoadMore(null, result.size() >= pageSize)
                    }
                },
                onError = { _, _ ->
                    loadingSuccess = false
                    if (isAddingData) {
                        // This undoes the earlier increment, so the next load-more asks for the
                        // same page again.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onNetError = {
                    loadingSuccess = false
                    if (isAddingData) {
                        // Same rollback as the error case, so a network failure does not skip a
                        // page.
                        pageIndex--
                        srlMain?.endLoadMore(false)
                    } else {
                        srlMain?.endRefresh(false)
                    }
                },
                onAfter = {
                    // 显示主界面
                    val isShowMainView = dataAdapter.data.size() > 0
                    llPic?.visibility = if (isShowMainView) View.GONE else View.VISIBLE
                    vLine?.visibility = if (isShowMainView) View.VISIBLE else View.GONE
                    if (!isShowMainView) {
                        // 改变无结果文案
                        tvPicTip?.text = if (loadingSuccess) String.format(getString(R.string.noFormatStr), investmentRecordName) else String.format(getString(R.string.noTryPullRefreshFormatStr), investmentRecordName)
                    }

                })
    }

    // The adapter's data array is swapped on refresh and appended to on load-more.
    private val dataAdapter by lazy {
        InvestmentRecordItemAdapter(this, JsonArray())
    }
}
