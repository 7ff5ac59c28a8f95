/*
 * Shows a paged list of the signed-in user's appointment records, fetched from
 * "uc/getAppointmentRecords" through WebRequest and driven by the pull-to-refresh and load-more
 * gestures of the SlideDataLayout. onCreate sets up the title bar and list, then initData checks
 * the user's steps and starts a refresh. Refresh calls getData with isAddingData false and
 * load-more calls it with true. Both paths share the pageIndex field and the adapter's JsonArray.
 * The public handlers take one record's JsonObject and open a detail screen for it or copy text to
 * the clipboard.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.AppointmentRecordItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.honor.OfflineContractDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.HonorTransferProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.activity.product.OfflineProductDetailActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.appointment_records_activity.*

class AppointmentRecordsActivity : BaseActivity() {
    // Starts with an empty JsonArray. getData replaces or appends to its data, and both loadMore
    // and the empty-state logic read its size.
    private val dataAdapter: AppointmentRecordItemAdapter by lazy {
        AppointmentRecordItemAdapter(this, this, JsonArray())
    }

    // Index of the last page loaded. A load-more raises it before the request and lowers it again
    // on failure, so after two good load-mores it is 2, and a failed third leaves it at 2.
    private var pageIndex = 0
    // A page returning fewer rows than this is taken as the last page.
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appointment_records_activity)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.appointmentRecord)
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        itvLeft.setOnClickListener { finish() }
        itvRight.setOnClickListener { AppApplication.getInstance().callCustomerService() }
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
        // If the result is null or false, the screen closes before any request is made.
        val checkResult = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)
        if (checkResult == null || !checkResult) {
            finish()
            return
        }
        // Starts the layout's refresh from code so the first page loads without a user gesture.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData(false)
    }

    private fun loadMore() {
        // Load-more runs only once the list has rows. Otherwise the load-more state ends at once,
        // so a page beyond 0 is never requested before page 0 has loaded.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            srlMain?.endLoadMore(null, false)
        }
    }

    //=====添加数据方法=====
    private fun getData(isAddingData: Boolean = false) {
        val mUserInfo = AppApplication.getInstance().userInfo
        if (mUserInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // This local shadows the field. On refresh it stays 0 and is copied into the field on
        // success. On load-more it takes the field's value after the increment.
        var pageIndex = 0
        if (isAddingData) {
            pageIndex = ++this.pageIndex
        }
        // The callbacks set this, and onAfter reads it to choose the empty-state message.
        var loadingSuccess = true
        // The refresh request always asks for page 0, and a load-more request asks for the
        // incremented page.
        val setting = "{'account' : '${mUserInfo.account}', 'status' : 'success', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}"
        WebRequest.post(setting, "uc/getAppointmentRecords", onSuccess = {
            loadingSuccess = true
            if (isAddingData) {
                dataAdapter.data.addAll(it)
                dataAdapter.notifyDataSetChanged()
                // A full page means more may follow: 20 rows gives true and 13 gives false.
                srlMain?.endLoadMore(true, it.size() >= pageSize)
            } else {
                dataAdapter.data = it
                dataAdapter.notifyDataSetChanged()
                // The index is reset only after a successful refresh. A failed refresh keeps the
                // old index.
                this.pageIndex = pageIndex
                srlMain?.endRefresh(true)
                srlMain?.endLoadMore(hasMoreData = it.size() >= pageSize)
            }
        }, onError = { _, _ ->
            loadingSuccess = false
            if (isAddingData) {
                // Undoes the increment so the next load-more asks for the same page again.
                this.pageIndex -= 1
                srlMain?.endLoadMore(false)
            } else {
                srlMain?.endRefresh(false)
            }
        }, onNetError = {
            loadingSuccess = false
            if (isAddingData) {
                this.pageIndex -= 1
                srlMain?.endLoadMore(false)
            } else {
                srlMain?.endRefresh(false)
            }
        }, onAfter = {
            val hasData = dataAdapter.data.size() > 0
            llPic?.visibility = if (hasData) View.GONE else View.VISIBLE
            if (!hasData) {
                // An empty list after a successful load shows the no-records text. After a failure
                // it shows the text that suggests pulling to refresh.
                tvPicTip?.setText(if (loadingSuccess) R.string.noAppointmentRecords else R.string.noAppointmentRecordsTryPullRefresh)
            }
        })
    }

    fun onSeeProductClickHandler(data: JsonObject) {
        // Ignores a tap that comes too soon after the previous one.
        if (CommonUtil.isFastDoubleClick()) {
            return
        }
        // A null result opens the login flow, false stops quietly, and only true goes on to open a
        // screen.
        val checkResult = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)
        if (checkResult == null) {
            AppApplication.getInstance().openLoginFlow(this)
            return
        } else if (!checkResult) {
            return
        }

        // Type 0 opens the offline product detail by product code and names. Type 1 opens the
        // transfer detail by delegation and contract codes. Any other type only shows a toast.
        when (data.intValue("type")) {
            0 -> {
                val intent = Intent(this, OfflineProductDetailActivity::class.java)
                intent.putExtra("productCode", data.stringValue("productCode"))
                intent.putExtra("productName", data.stringValue("productName"))
                intent.putExtra("productShortName", data.stringValue("productShortName"))
                // If the target activity is already in the task, the activities above it are
                // cleared instead of a second copy being stacked.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            1 -> {
                val intent = Intent(this, HonorTransferProductDetailActivity::class.java)
                intent.putExtra("productShortName", data.stringValue("productShortName"))
                intent.putExtra("delegationCode", data.stringValue("delegationCode"))
                intent.putExtra("contractCode", data.stringValue("contractCode"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            else -> R.string.unkownAppointmentType.toast(this)
        }
    }

    fun onContractClickHandler(data: JsonObject) {
        if (CommonUtil.isFastDoubleClick()) {
            return
        }
        val checkResult = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 1, 0), true)
        if (checkResult == null) {
            AppApplication.getInstance().openLoginFlow(this)
            return
        } else if (!checkResult) {
            return
        }

        // Only type 1 records open a contract. The contract code is read from buyerContractCode,
        // not from contractCode.
        if (data.intValue("type") == 1) {
            val intent = Intent(this, OfflineContractDetailActivity::class.java)
            intent.putExtra("productName", data.stringValue("productName"))
            intent.putExtra("productShortName", data.stringValue("productShortName"))
            intent.putExtra("productCode", data.stringValue("productCode"))
            intent.putExtra("contractCode", data.stringValue("buyerContractCode"))
            startActivity(intent)
        } else {
            R.string.itemArgumentsError.toast(this)
        }
    }

    fun copyString(text: String) {
        // Removes every ASCII space, not just the outer ones. For example, " AB 12 34 " becomes
        // "AB1234".
        val temp = text.trim().replace(" ", "")
        val cmb = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?)
        cmb?.setPrimaryClip(ClipData.newPlainText(null, temp))
        R.string.copySuccess.toast(this)
    }
}
