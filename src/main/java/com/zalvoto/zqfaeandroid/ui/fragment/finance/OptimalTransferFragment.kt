/*
 * Shows a paged server list of transfer products with pull-to-refresh and load-more, plus a bottom
 * statistics strip that slides open or shut as the list scrolls. A refresh loads page 0 and the
 * statistics together. A load-more advances pageIndex before its request and steps it back if the
 * request fails. The bottom TextView is measured once after its first layout and then collapsed to
 * zero height. From then on it animates only between zero and that measured height, and only after
 * statistics have loaded, with isAnimating allowing one animation at a time. After every list
 * request, the empty-state picture and its hint are updated from the adapter's item count.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.finance

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.OptimalTransferProductItemAdapter
import com.zalvoto.zqfaeandroid.component.view.BetterVRecyclerView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.RoundingType
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import java.math.BigDecimal

class OptimalTransferFragment : BaseFragment() {

    /**
     * Zero-based index of the last page loaded into the adapter, kept in step with the data by the
     * increment and rollback in getData.
     */
    private var pageIndex = 0
    private val pageSize = 20
    /**
     * Full height of tvBottom, measured in the post block in initViews; until then it is 0.
     */
    private var bottomHeight = 0
    /**
     * Stops a second show or hide animation from starting while one is still changing the height.
     */
    private var isAnimating = false
    /**
     * Set only when a statistics request succeeds; until then scrolling never opens or closes the
     * panel.
     */
    private var hasStatisticsData = false
    /**
     * The first onScrolled callback is skipped; it can arrive with dy 0, which would otherwise
     * take the show branch.
     */
    private var isFirstLayout = true
    /**
     * Starts with an empty JsonArray; getData replaces this data on refresh and appends to it on
     * load-more.
     */
    private val dataAdapter: OptimalTransferProductItemAdapter by lazy {
        OptimalTransferProductItemAdapter(commonContext, activity as BaseActivity, null, this@OptimalTransferFragment, JsonArray())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.optimal_transfer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request/result code pair restarts loading, through the same call that initData
        // uses.
        if (requestCode == 6000 && resultCode == 1000)
            requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun initViews() {
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).adapter = dataAdapter
        requireView().findViewById<BetterVRecyclerView>(R.id.brvMain).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (isFirstLayout) {
                    isFirstLayout = false
                    return
                }
                // Negative dy hides the panel; zero or positive dy shows it, and each of those
                // calls checks its own guards.
                if (dy < 0) {
                    hideBottomPanel()
                } else {
                    showBottomPanel()
                }
            }
        })
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.setLoadMoreListener(object : SlideDataLayout.SimpleLoadMoreListener() {
            override fun refreshing(tail: View, content: View) {
                loadMore()
            }
        })
        // Styles any text tvBottom already holds before statistics arrive.
        setBottomContent()
        // Remember the full height of the bottom panel, then collapse it
        requireView().findViewById<TextView>(R.id.tvBottom).post {
            // Read inside post so the height is the laid-out one; showBottomPanel and
            // hideBottomPanel compare against this exact value.
            bottomHeight = requireView().findViewById<TextView>(R.id.tvBottom).height
            requireView().findViewById<TextView>(R.id.tvBottom).updateLayoutParams<LinearLayout.LayoutParams> {
                height = 0
            }
            requireView().findViewById<TextView>(R.id.tvBottom).requestLayout()
        }
    }

    private fun initData() {
        requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.codeBeginRefreshing()
    }

    private fun refresh() {
        getData()
        getStatisticsData()
    }

    private fun loadMore() {
        // Loading more only makes sense after a first page exists; with an empty list the
        // load-more state is closed at once.
        if (dataAdapter.data.size() > 0) {
            getData(true)
        } else {
            requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(null, false)
        }
    }

    private fun getData(isAddingData: Boolean = false) {
        val userInfo = AppApplication.instance.userInfo
        // Without a logged-in user no request is sent, so the refresh indicator is ended here.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            if (isAddingData) {
                requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
            } else {
                requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
            }
            return
        }
        val fundCode = userInfo.userTag.stringValue("f")
        val supplierCode = userInfo.userTag.stringValue("s")
        val token = userInfo.account
        if (isAddingData) {
            // Advanced before the request so the body asks for the next page; onError and
            // onNetError undo this.
            pageIndex++
        }
        // Read by onAfter to pick which empty-list hint to show.
        var loadingSuccess = true
        // A refresh always asks for page 0; a load-more sends the advanced pageIndex, with every
        // value sent as a quoted string.
        WebRequest.post(
            "{'f' : '$fundCode', 's' : '$supplierCode', 't' : '$token', 'pageIndex' : '${if (isAddingData) pageIndex else 0}', 'pageSize' : '$pageSize'}",
            "cr/getOnlineTransferProducts",
            onSuccess = {
                loadingSuccess = true
                if (isAddingData) {
                    dataAdapter.data.addAll(it)
                    dataAdapter.notifyDataSetChanged()
                    // More data is assumed whenever a full page came back: 20 items means more may
                    // exist, while 13 ends paging.
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(true, it.size() >= pageSize)
                } else {
                    // A refresh replaces the whole list and resets pageIndex, so the next
                    // load-more asks for page 1.
                    dataAdapter.data = it
                    dataAdapter.notifyDataSetChanged()
                    pageIndex = 0
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                    // Also resets the load-more state after a refresh, using the same full-page
                    // test.
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(hasMoreData = it.size() >= pageSize)
                }
            },
            onError = { _: Int, _: String ->
                loadingSuccess = false
                if (isAddingData) {
                    // Undoes the increment so a retry asks for the same page again.
                    pageIndex--
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                } else {
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                }
            },
            onNetError = {
                loadingSuccess = false
                if (isAddingData) {
                    // Same rollback as onError, for network failures.
                    pageIndex--
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endLoadMore(false)
                } else {
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false)
                }
            },
            onAfter = {
                val dataCount = dataAdapter.data.size()
                view?.findViewById<LinearLayout>(R.id.llPic)?.visibility = if (dataCount > 0) View.GONE else View.VISIBLE
                if (dataCount == 0) {
                    // Counts the whole adapter, so a failed load-more over existing rows keeps the
                    // picture hidden; with no rows, the hint suggests pulling to refresh only
                    // after a failure.
                    view?.findViewById<TextView>(R.id.tvPicTip)?.setText(if (loadingSuccess) R.string.noOptimalTransferProduct else R.string.noOptimalTransferProductTryPullRefresh)
                }
            }
        )
    }

    /**
     * Only success is handled, so after a failed request the panel keeps its previous text and
     * hasStatisticsData is unchanged. The percentage is the fast count divided by the transferred
     * count (using the project's div extension), times 100: 3 of 12 gives 25 before formatting.
     */
    private fun getStatisticsData() {
        WebRequest.post(
            "{}",
            "cr/getOnlineTransferredProductStatisticalData",
            onSuccess = {
                hasStatisticsData = true
                val jo = it[0].jsonObjectValue()
                val percent = BigDecimal(jo.stringValue("fastTransferredProductCount")).div(BigDecimal(jo.stringValue("transferredProductsCount"))).multiply(BigDecimal("100"))
                requireView().findViewById<TextView>(R.id.tvBottom).text = String.format(
                    getString(R.string.transferredStatisticsDataFormat),
                    NumberUtil.format(jo.stringValue("transferredProductsCount"), 0, RoundingType.TRUNCATE, true),
                    NumberUtil.formatRate(percent.toPlainString())
                )
                setBottomContent()
            }
        )
    }

    /**
     * Restyles tvBottom: all text at 11 dp, with two runs enlarged to 18 dp and coloured. It
     * assumes at least three parts separated by single spaces.
     */
    private fun setBottomContent() {
        // The spans are indexed against this trimmed string, which is what gets written back.
        val content = requireView().findViewById<TextView>(R.id.tvBottom).text.trim().toString()
        if (content.isNullOrEmpty()) return
        val firstBlankIndex = content.indexOf(" ")
        // Text with no space is left unstyled.
        if (firstBlankIndex == -1) return
        val spString = SpannableString(content)
        spString.setSpan(AbsoluteSizeSpan(11, true), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Enlarge and colour the second and third space-separated parts
        val contentSplit = content.split(" ")
        // With "Sold 1,234 of 25% fast", firstBlankIndex is 4 and this is 9, so the first run
        // covers indices 4 to 9, " 1,234".
        val secondFormatLength = firstBlankIndex + contentSplit[1].length
        spString.setSpan(AbsoluteSizeSpan(18, true), firstBlankIndex, secondFormatLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spString.setSpan(ForegroundColorSpan(ContextCompat.getColor(commonContext, R.color.primaryDark)), firstBlankIndex, secondFormatLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Continuing the example: the start is 9 + 2 + 2 = 13 and lastIndexOf gives 17, so " 25%"
        // is styled; with more parts, the run reaches the last space.
        spString.setSpan(AbsoluteSizeSpan(18, true), secondFormatLength + contentSplit[2].length + 2, content.lastIndexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spString.setSpan(ForegroundColorSpan(ContextCompat.getColor(commonContext, R.color.primaryDark)), secondFormatLength + contentSplit[2].length + 2, content.lastIndexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(R.id.tvBottom).text = spString
    }

    private fun showBottomPanel() {
        // Starts only from fully collapsed, so a strip that is partly or fully open is left alone.
        if (requireView().findViewById<TextView>(R.id.tvBottom).height == 0 && hasStatisticsData && !isAnimating) {
            isAnimating = true
            // Grows the height from 0 to bottomHeight over 260 ms, applying each value as new
            // layout params.
            val valueAnimator = ValueAnimator.ofInt(0, bottomHeight)
            valueAnimator.duration = 260L
            valueAnimator.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator.addUpdateListener {
                val currentHeight = it.animatedValue as Int
                requireView().findViewById<TextView>(R.id.tvBottom).updateLayoutParams<LinearLayout.LayoutParams> {
                    height = currentHeight
                }
                requireView().findViewById<TextView>(R.id.tvBottom).requestLayout()
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                // Re-lays out the refresh container once the strip's final height is set, then
                // allows the next animation.
                override fun onAnimationEnd(animation: Animator) {
                    requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.requestLayout()
                    isAnimating = false
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            valueAnimator.start()
        }
    }

    private fun hideBottomPanel() {
        // Starts only from exactly the measured full height, mirroring the check in
        // showBottomPanel.
        if (requireView().findViewById<TextView>(R.id.tvBottom).height == bottomHeight && hasStatisticsData && !isAnimating) {
            isAnimating = true
            // Shrinks the height from bottomHeight to 0 with the same duration and easing as the
            // show animation.
            val valueAnimator = ValueAnimator.ofInt(bottomHeight, 0)
            valueAnimator.duration = 260L
            valueAnimator.interpolator = AccelerateDecelerateInterpolator()
            valueAnimator.addUpdateListener {
                val currentHeight = it.animatedValue as Int
                requireView().findViewById<TextView>(R.id.tvBottom).updateLayoutParams<LinearLayout.LayoutParams> {
                    height = currentHeight
                }
                requireView().findViewById<TextView>(R.id.tvBottom).requestLayout()
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Same end handling as showBottomPanel: re-lay out the container, then clear
                    // the flag.
                    requireView().findViewById<SlideDataLayout>(R.id.srlMain)?.requestLayout()
                    isAnimating = false
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            valueAnimator.start()
        }
    }
}
