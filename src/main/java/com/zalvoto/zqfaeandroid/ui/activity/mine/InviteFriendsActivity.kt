/*
 * Shows the logged-in user's invited friends: two counters from uc/getFriendsCount and a paged
 * list from uc/getInviteFriends shown in a RecyclerView inside a SlideDataLayout. onCreate sets up
 * the title bar, then the list and its pull listeners, then starts loading. Pull-down calls
 * refresh and pull-up calls loadMore; both go through getData, which shares pageIndex and the
 * adapter's rows. After the first successful load, a bottom container grows in with an animation,
 * and the buttons open the invite-code and friend-search screens.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.InviteFriendItemAdapter
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.account.InviteCodeActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.invite_friends_activity.*

class InviteFriendsActivity : BaseActivity() {

    // Created on first use with an empty JsonArray; getData replaces its rows on refresh or
    // appends to them on load more, and loadMore and onAfter read its size.
    private val dataAdapter: InviteFriendItemAdapter by lazy { InviteFriendItemAdapter(this, true, JsonArray()) }
    // Set when showBottomContainer starts; getData checks it before scheduling that animation.
    private var isShowingBottomContainer = false
    // Zero-based page last requested. Refresh resets it to 0, and load more increments it before
    // the request and decrements it on failure, so after pages 1 and 2 load and page 3 fails it
    // stays at 2.
    private var pageIndex = 0
    // Sent as the page size and compared with each returned page's length.
    val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.invite_friends_activity)
        // initViews runs before initData, so the adapter and slide listeners are attached before
        // the first refresh starts.
        initTitle()
        initViews()
        initData()
    }

    /** 初始化标题 */
    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).setText(getString(R.string.myFriends))

        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { finish() }

        findViewById<IconTextView>(R.id.itvRight).setText(getString(R.string.iconSearch))
        findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE
        findViewById<IconTextView>(R.id.itvRight).setOnClickListener {
            // Taps that CommonUtil reports as fast double clicks are ignored.
            if (!CommonUtil.isFastDoubleClick()) onSearchFriendClickHandler()
        }
    }

    /** 初始化主控件 */
    private fun initViews() {
        findViewById<RecyclerView>(R.id.srvMain).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.srvMain).setAdapter(dataAdapter)

        findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object: SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) { refresh() }
        })
        findViewById<SlideDataLayout>(R.id.srlMain)?.setLoadMoreListener(object: SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) { loadMore() }
        })

        findViewById<Button>(R.id.btnInvite).setOnClickListener {
            if (!CommonUtil.isFastDoubleClick()) onInviteClickHandler()
        }
    }

    /** 初始化数据 */
    private fun initData() {
        val userInfo = AppApplication.instance.getUserInfo()
        // Without a logged-in user the screen shows a toast and closes, skipping both requests.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        initFriendsCount(userInfo.phone)
        // Starts the refresh from code rather than from a pull gesture; refresh() is the handler
        // registered for it in initViews.
        findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    /** 刷新 */
    private fun refresh() {
        getData(false)
    }

    /** 加载更多 */
    private fun loadMore() {
        // With an empty list, load more sends no request and ends the load-more state at once.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        }
        else {
            findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    /** 获取好友数量 */
    private fun initFriendsCount(senderPhone: String) {
        // Posts the user's phone and fills both counters from the first element of the response;
        // the lambda before onSuccess calls this method again with the same phone.
        WebRequest.post("{'onlineReferrerPhone' : '$senderPhone'}", "uc/getFriendsCount", null, btnInvite, true,
                { initFriendsCount(senderPhone) },
                onSuccess = {  data ->
                    // json解析
                    tvRegistAccount.text = data[0].jsonObjectValue().intValue("registedFriendsCount").toString()
                    tvOpenFundAccount.text = data[0].jsonObjectValue().intValue("openedFundAccountFriendsCount").toString()
                })
    }

    fun showBottomContainer() {
        isShowingBottomContainer = true

        // post defers the work until cvBottom has been laid out, so height holds its measured
        // value as the start point.
        cvBottom.post {
            val heightAnimator = ValueAnimator.ofFloat(cvBottom.height.toFloat(), ScreenUtil.dp2px(this, 104f))
            // Tension 1.6 lets the height pass 104 dp briefly before it settles at the end of the
            // 680 ms run.
            heightAnimator.interpolator = OvershootInterpolator(1.6f)
            heightAnimator.duration = 680

            heightAnimator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                // The cast requires cvBottom's parent to be a LinearLayout; each frame writes the
                // animated height into its layout params.
                val params = cvBottom.layoutParams as LinearLayout.LayoutParams
                params.height = value.toInt()
                cvBottom.layoutParams = params
                cvBottom.requestLayout()
            }
            heightAnimator.addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) { }
                // Once the final height is set, the slide layout is laid out again to fit the
                // remaining space.
                override fun onAnimationEnd(animation: Animator?) { findViewById<SlideDataLayout>(R.id.srlMain)?.requestLayout() }
                override fun onAnimationCancel(animation: Animator?) { }
                override fun onAnimationStart(animation: Animator?) { }
            })
            heightAnimator.start()
        }
    }

    /** 刷新列表数据 */
    private fun getData(isLoadingMore: Boolean = false) {
        // 加载数据
        val userInfo = AppApplication.instance.getUserInfo()
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        // Load more advances the page before the body is built, so the request carries the new
        // index; a refresh always sends 0.
        if (isLoadingMore) { pageIndex++ }

        // onAfter reads this flag to choose the empty-list tip; either failure callback clears it.
        var loadingSuccess = true

        WebRequest.post("{'onlineReferrerPhone' : '${userInfo.phone}', 'pageIndex' : '${if (isLoadingMore) pageIndex else 0}', 'pageSize' : '$pageSize'}",
                "uc/getInviteFriends", onSuccess = {
                    loadingSuccess = true

                    if (isLoadingMore) {
                        // Appends the page to the existing rows; a page of at least 20 items gives
                        // endLoadMore true, and a shorter page gives false.
                        dataAdapter.data.addAll(it)
                        dataAdapter.notifyDataSetChanged()
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, it.size() >= pageSize)
                    }
                    else {
                        // Refresh replaces every row and resets pageIndex, so the next load more
                        // asks for page 1.
                        dataAdapter.data = it
                        dataAdapter.notifyDataSetChanged()
                        pageIndex = 0
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, it.size() >= pageSize)
                    }

                    // 延迟显示底部推广框
                    if (!isShowingBottomContainer) {
                        // The container appears 2.1 seconds after a successful load, only while it
                        // has not been shown yet.
                        CommonUtil.delay(2.1f) { showBottomContainer() }
                    }

                },
                onError = { _, _ ->
                    loadingSuccess = false

                    if (isLoadingMore) {
                        // Rolls back the increment so a retry requests the same page.
                        pageIndex--
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    }
                    else {
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onNetError = {
                    loadingSuccess = false

                    if (isLoadingMore) {
                        pageIndex--
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                    }
                    else {
                        findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                    }
                },
                onAfter = {
                    val hasData = dataAdapter.data.size() > 0
                    llPic?.visibility = if (hasData) View.GONE else View.VISIBLE

                    if (!hasData) {
                        // The placeholder llPic shows only when the adapter has no rows; after a
                        // failed load its text suggests pulling to refresh.
                        tvPicTip?.text = if (loadingSuccess) getString(R.string.noFriendRecords)
                        else getString(R.string.noFriendRecordsTryPullRefresh)
                    }
                })
    }

    /** 邀请点击 */
    private fun onInviteClickHandler() {
        startActivity(Intent(this@InviteFriendsActivity, InviteCodeActivity::class.java).apply {
            // With CLEAR_TOP, if the target activity is already in the task, activities above it
            // are cleared instead of another copy being stacked on them.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
    }

    /** 查找朋友点击处理 */
    private fun onSearchFriendClickHandler() {
        startActivity(Intent(this@InviteFriendsActivity, SearchFriendsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
    }

}
