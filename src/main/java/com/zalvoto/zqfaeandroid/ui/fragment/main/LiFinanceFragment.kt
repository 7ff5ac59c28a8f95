/*
 * Finance page with three sub-pages in one ViewPager. showTabPages is defined here and shared with
 * the discover page; it builds the adapter, the page listener and the tab taps. Every selection
 * lands in selectTab, which records currentPage, restyles the tabs through markTab and sets the
 * status bar color. toPage lets other code jump to a page, and for the transfer page also to one
 * of its own sub-pages.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.finance.FinanceHonorFragment
import com.zalvoto.zqfaeandroid.ui.fragment.finance.FinanceOptimalFragment
import com.zalvoto.zqfaeandroid.ui.fragment.finance.FinanceTransferFragment

/**
 * 登录后的财富页：0 优选、1 转让（优选转让、尊享转让）、2 尊享
 */
class LiFinanceFragment : BaseFragment() {

    /**
     * 当前子页面索引
     */
    var currentPage = 0
        private set

    /**
     * Kept in its own field so toPage can reach it; it is the same instance placed in pages.
     */
    private val transferFragment by lazy { FinanceTransferFragment() }

    private val pages: ArrayList<BaseFragment> by lazy {
        arrayListOf(FinanceOptimalFragment(), transferFragment, FinanceHonorFragment())
    }

    private val tabs: List<TextView> by lazy {
        listOf(requireView().findViewById<TextView>(R.id.tvOptimal), requireView().findViewById<TextView>(R.id.tvTransfer),
            requireView().findViewById<TextView>(R.id.tvHonor))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.li_finance_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vpMain = view.findViewById<ViewPager>(R.id.vpMain)
        showTabPages(vpMain, pages, tabs, ::selectTab)
        // Marks whatever item the pager shows at this point, without waiting for a page change.
        selectTab(vpMain.currentItem)
    }

    private fun selectTab(index: Int) {
        currentPage = index
        markTab(tabs, index)
        // 尊享页使用深色状态栏（只在财富页是当前主页面时）
        if (isResumed) activity?.window?.statusBarColor = ContextCompat.getColor(commonContext, if (index == 2) R.color.honorBlackDark else R.color.backgroundNormal)
    }

    /**
     * 切换到子页面 toPageIndex；转让页再切换到其下的 toChildPageIndex（0 优选转让，1 尊享转让）
     */
    fun toPage(toPageIndex: Int, toChildPageIndex: Int = 0) {
        // Indexes outside 0..2 are ignored, and so is a call before the view exists.
        if (toPageIndex !in 0 until pages.size) return
        val vpMain = view?.findViewById<ViewPager>(R.id.vpMain) ?: return
        vpMain.setCurrentItem(toPageIndex, false)
        // Also called directly, because setCurrentItem on the page already shown fires no page
        // change. Example: toPage(1, 1) shows transfer and bolds its tab. It then asks the
        // transfer page for its sub-page 1, but only if that page has a view.
        selectTab(toPageIndex)
        if (toPageIndex == 1 && transferFragment.view != null) transferFragment.toPage(toChildPageIndex)
    }
}

/** The pages of a tab bar in vpMain: a tap on a tab or a swipe selects its page and onSelected hears it. */
internal fun BaseFragment.showTabPages(vpMain: ViewPager, pages: List<Fragment>, tabs: List<TextView>, onSelected: (Int) -> Unit) {
    // A limit equal to the page count keeps every page's view alive. Only the current page is
    // resumed, as BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT sets.
    vpMain.offscreenPageLimit = pages.size
    vpMain.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        // Hands out the same fragment instances from pages each time.
        override fun getItem(position: Int): Fragment = pages[position]
        override fun getCount(): Int = pages.size
    }
    vpMain.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = onSelected(position)
    })
    // Tab taps only scroll the pager; the listener above then reports the selection to onSelected.
    tabs.forEachIndexed { index, tab -> tab.setOnClickListener { vpMain.setCurrentItem(index, true) } }
}

/** The selected tab bold and dark, the others plain. */
internal fun BaseFragment.markTab(tabs: List<TextView>, index: Int) {
    // An index that matches no tab leaves every tab plain.
    tabs.forEachIndexed { i, tab ->
        tab.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        tab.setTextColor(ContextCompat.getColor(commonContext, if (i == index) R.color.textColorDark else R.color.textColorNormal))
    }
}
