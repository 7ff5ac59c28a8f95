/*
 * Loads the honor product list from the server into a RecyclerView, with pull-to-refresh and an
 * empty-state tip. initViews attaches the adapter and a refresh listener, and initData starts
 * refreshing on srlMain. Each refreshing callback leads through refresh to getData, which replaces
 * the adapter's data and ends the refresh with a success flag.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.finance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.adapter.FinanceHonorFragmentItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import kotlinx.android.synthetic.main.finance_honor_fragment.*

class FinanceHonorFragment : BaseFragment() {

    // Built lazily on first access in initViews, so activity is cast to BaseActivity at that point
    // and must already be one, or the cast throws.
    private val dataAdapter: FinanceHonorFragmentItemAdapter by lazy { FinanceHonorFragmentItemAdapter(commonContext, JsonArray(), activity as BaseActivity) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.finance_honor_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initData()
    }

    private fun initViews() {
        brvMain.setLayoutManager(LinearLayoutManager(context))
        brvMain.setAdapter(dataAdapter)
        srlMain?.run {
            setRefreshListener(object : SlideDataLayout.SimpleRefreshListener(){
                override fun refreshing(head: View, content: View) {
                    refresh()
                }
            })
        }
    }

    private fun initData() {
        // No direct getData call here; the first request depends on srlMain invoking the
        // refreshing listener.
        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun getData() {
        // Read in onAfter to choose the tip: empty data after success gives noHonorProduct, and
        // after an error or network failure noHonorProductTryPullRefresh. Old rows survive a
        // failed refresh because data is only replaced on success, so llPic stays hidden then.
        var loadingSuccess = true
        WebRequest.post(
            "{}", "cr/getHonorProductList",
            onSuccess = { data: JsonArray ->
                loadingSuccess = true
                dataAdapter.data = data
                dataAdapter.notifyDataSetChanged()

                srlMain?.endRefresh(true)
            },
            onError = { _: Int, _: String ->
                loadingSuccess = false
                srlMain?.endRefresh(false)
            },
            onNetError = { _: Exception ->
                loadingSuccess = false
                srlMain?.endRefresh(false)
            },
            onAfter = {
                val haveData = dataAdapter.data.size()>0
                llPic.visibility = if (haveData) View.GONE else View.VISIBLE
                if (!haveData) {
                    tvPicTip.text = getString(if (loadingSuccess) R.string.noHonorProduct else R.string.noHonorProductTryPullRefresh)
                }
            }
        )
    }
}
