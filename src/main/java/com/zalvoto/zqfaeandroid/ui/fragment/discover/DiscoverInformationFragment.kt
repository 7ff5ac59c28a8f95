/*
 * Shows a server-loaded list of discover information items, with pull-to-refresh and an
 * empty-state tip. After the view is created, initViews attaches the adapter and a refresh
 * listener, and initData starts refreshing on srlMain. Each refreshing callback goes through
 * refresh to getData, which replaces the adapter's whole JsonArray and ends the refresh with a
 * success flag. onResume and onPause start and stop turning on the adapter's cbMain, and
 * openLinkPage turns one item's JSON into a LinkPage for the application to open.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.LiDiscoverInformationItemAdapter
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import kotlinx.android.synthetic.main.discover_information_fragment.*

class DiscoverInformationFragment : BaseFragment() {

    // Created on first access with an empty JsonArray, so commonContext must be usable by then;
    // the adapter receives this fragment, and getData later swaps its data wholesale.
    private val dataAdapter: LiDiscoverInformationItemAdapter by lazy { LiDiscoverInformationItemAdapter(commonContext, JsonArray(), this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.discover_information_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()

        (activity as? LoginMainActivity)?.let {
            // Turning is scheduled only when the host is a LoginMainActivity whose
            // changeMainActivityRes is false; any other host skips it entirely.
            if (!it.changeMainActivityRes) {
                CommonUtil.delay(3f) {
                    // The delayed block re-checks isResumed, because a pause during the delay
                    // would otherwise let turning start after onPause already stopped it.
                    if (isResumed) dataAdapter.cbMain?.startTurning(8000)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Counterpart of onResume; if cbMain is null nothing happens.
        dataAdapter.cbMain?.stopTurning()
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

    private fun refresh() {
        getData()
    }

    private fun initData() {
        // initData does not call getData itself; data loads only when srlMain reports refreshing
        // to the listener set in initViews.
        srlMain?.codeBeginRefreshing()
    }

    private fun getData() {
        // Set by whichever callback runs so onAfter can word the empty tip; a net error with no
        // earlier data shows the try-pull-refresh text, while a net error after an earlier success
        // keeps the old rows, because data is only replaced on success, and hides llPic.
        var loadingSuccess = true
        WebRequest.post(
            "{}", "cr/getV4AppLiDiscoverInformationPageData",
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
                llPic?.visibility = if (haveData) View.GONE else View.VISIBLE
                if (!haveData) {
                    tvPicTip?.text = getString(if (loadingSuccess) R.string.noInformationData else R.string.noInformationDataTryPullRefresh)
                }
            }
        )
    }

    // Flags such as needUserInfo, canInsidePage and canShare become true only when the JSON value
    // is exactly 1; a 0 or a 2 both give false.
    fun openLinkPage(page: JsonObject) {
        val linkPage = LinkPage(
        	type = page.intValue("type"),
        	typeInfo = page.stringValue("typeInfo"),
        	showAsType = page.stringValue("showAsType"),
        	needUserInfo = page.intValue("needUserInfo") == 1,
        	imageUrl = page.stringValue("imageUrl"),
        	linkUrl = page.stringValue("linkUrl"),
        	linkTitle = page.stringValue("linkTitle"),
        	linkSubTitle = page.stringValue("linkSubTitle"),
        	description = page.stringValue("description"),
        	subDescription = page.stringValue("subDescription"),
        	canInsidePage = page.intValue("canInsidePage") == 1,
        	canShare = page.intValue("canShare") == 1,
			thumbImageUrl = page.stringValue("thumbImageUrl")
        )
        // The hard cast requires the fragment to be attached to a BaseActivity; a null or
        // different activity makes it throw.
        AppApplication.instance.openLinkPage(activity as BaseActivity, linkPage)
    }

}
