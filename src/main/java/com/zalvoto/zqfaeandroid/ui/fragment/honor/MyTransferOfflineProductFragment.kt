/*
 * Shows two child fragments in a ViewPager under a pair of tab titles, with an indicator that
 * slides beneath them. onViewCreated wires the title bar, then builds the pager, then checks
 * login, finishing the hosting activity when no user is stored. Tab clicks and swipes both go
 * through the pager: its scroll callback moves the indicator and its selection callback restyles
 * the titles.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.honor

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.my_transfer_offline_product_fragment.*

class MyTransferOfflineProductFragment : HonorBaseFragment() {
    // Lazy delegates keep one instance per fragment, so rebuilding pages reuses the same objects.
    private val myTransferring: MyTransferringOfflineProductFragment by lazy { MyTransferringOfflineProductFragment() }
    private val myTransferred: MyTransferredOfflineProductFragment by lazy { MyTransferredOfflineProductFragment() }

    // List order fixes page positions: index 0 and 1 are what onPageSelected and the click
    // handlers rely on.
    private val pages: ArrayList<BaseFragment> by lazy { ArrayList<BaseFragment>() }

    // Width of one tab title; the indicator moves by this much per page
    private var indicatorTx = 0F

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.my_transfer_offline_product_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTransferring.setOnClickListener { onTransferringClickHandler() }
        tvTransferred.setOnClickListener { onTransferredClickHandler() }
        itvLeft.setOnClickListener { (activity as BaseActivity).finish() }
        // Posting defers the read until after layout; measuredWidth is 0 before that.
        tvTransferring.post {
            indicatorTx = tvTransferring.measuredWidth.toFloat()
        }
    }

    private fun initViews() {
        // Clearing first keeps a recreated view from appending the same two pages again.
        pages.clear()
        pages.add(myTransferring)
        pages.add(myTransferred)
        // With the limit equal to the page count (2), neither page is torn down while swiping.
        vpMain.offscreenPageLimit = pages.size
        // Only the visible page is moved to RESUMED; the other stays STARTED.
        vpMain.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return pages[position]
            }

            override fun getCount(): Int {
                return pages.size
            }
        }
        vpMain.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Offset grows from 0 to 1 across a swipe, so with a 200 px title, position 0 at
                // offset 0.5 shifts the indicator 100 px.
                flIndicator.translationX = indicatorTx * (position + positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // With only two pages, any position other than 0 means the second tab.
                if (position == 0) {
                    tvTransferring.setTextColor(ContextCompat.getColor(commonContext, R.color.honorGoldenLight))
                    tvTransferred.setTextColor(ContextCompat.getColor(commonContext, R.color.honorWhiteLight))
                    tvTransferring.typeface = Typeface.DEFAULT_BOLD
                    tvTransferred.typeface = Typeface.DEFAULT
                } else {
                    tvTransferring.setTextColor(ContextCompat.getColor(commonContext, R.color.honorWhiteLight))
                    tvTransferred.setTextColor(ContextCompat.getColor(commonContext, R.color.honorGoldenLight))
                    tvTransferring.typeface = Typeface.DEFAULT
                    tvTransferred.typeface = Typeface.DEFAULT_BOLD
                }
            }
        })
    }

    private fun initData() {
        // This runs after the pager is built, so the child pages may already be attached when the
        // activity finishes.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            (activity as BaseActivity).finish()
            return
        }
    }

    private fun onTransferringClickHandler() {
        // Clicks are ignored until the width is measured, keeping the indicator from paging with a
        // zero step.
        if (indicatorTx <= 0) return
        vpMain.setCurrentItem(0, true)
    }

    private fun onTransferredClickHandler() {
        if (indicatorTx <= 0) return
        vpMain.setCurrentItem(1, true)
    }
}
