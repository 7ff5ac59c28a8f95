/*
 * Shows a pull-to-refresh list of products loaded from the server, with a picture and tip text
 * when the list is empty. After the view is created, initViews attaches a lazily built adapter to
 * the RecyclerView and registers a refresh listener on the SlideDataLayout; initData then starts a
 * refresh on that layout. The listener goes through refresh to getData, which posts an empty JSON
 * object to "cr/getOptimalGroupProducts". On success the response replaces the adapter data. Each
 * outcome ends the refresh with a success flag, and onAfter shows or hides the empty-state block
 * from the adapter's current size.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.finance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.adapter.FinanceOptimalFragmentItemAdapter
import com.zalvoto.zqfaeandroid.component.view.BetterVRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment

class FinanceOptimalFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.finance_optimal_fragment, container, false)
    }

    /**
     * initViews runs first so the refresh listener is registered before initData starts a refresh
     * on the same layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    /**
     * The adapter starts with an empty JsonArray, so the empty check in onAfter sees size 0 until
     * a load succeeds. The host activity must be a BaseActivity or this cast throws on first use.
     */
    private val dataAdapter by lazy {
        FinanceOptimalFragmentItemAdapter(
            commonContext,
            JsonArray(),
            activity as BaseActivity
        )
    }

    private fun initViews() {
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).adapter = dataAdapter

        requireView().findViewById<SlideDataLayout>(R.id.srlMain)
            ?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
                override fun refreshing(head: View, content: View) {
                    refresh()
                }
            })
    }

    private fun initData() {
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
    }

    private fun getData() {
        // The callbacks capture this flag, and both error paths clear it. onAfter reads it to
        // choose the tip text.
        var loadingSuccess = true
        // The callbacks read view with a null check because the response can arrive after the
        // fragment's view has been destroyed.
        WebRequest.post(
            "{}", "cr/getOptimalGroupProducts",
            onSuccess = { data ->
                loadingSuccess = true
                dataAdapter.data = data
                dataAdapter.notifyDataSetChanged()
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
            },
            onError = { _, _ ->
                loadingSuccess = false
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            },
            onNetError = {
                loadingSuccess = false
                view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            },
            onAfter = {
                val root = view ?: return@post
                val dataIsEmpty = dataAdapter.data.size() <= 0
                root.findViewById<LinearLayout>(R.id.llPic).visibility =
                    if (dataIsEmpty) View.VISIBLE else View.GONE
                if (dataIsEmpty) {
                    // For example, a successful load of zero products shows noOptimalProduct,
                    // while a network error with nothing loaded shows
                    // noOptimalProductTryPullRefresh. If an error follows an earlier successful
                    // load, the old data stays in the adapter, so the empty block stays hidden.
                    root.findViewById<TextView>(R.id.tvPicTip).text = getString(
                        if (loadingSuccess) {
                            R.string.noOptimalProduct
                        } else {
                            R.string.noOptimalProductTryPullRefresh
                        }
                    )
                }
            }
        )
    }
}
