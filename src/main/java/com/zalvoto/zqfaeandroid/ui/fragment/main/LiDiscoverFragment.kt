/*
 * Discover page with two sub-pages, activity and information, in a ViewPager set up by
 * showTabPages from the finance page's file. That helper handles swipes and tab taps; selectTab
 * only restyles the tab bar.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.discover.DiscoverActivityFragment
import com.zalvoto.zqfaeandroid.ui.fragment.discover.DiscoverInformationFragment

/**
 * 登录后的发现页：活动、资讯两个子页面
 */
class LiDiscoverFragment : BaseFragment() {

    private val pages: ArrayList<BaseFragment> by lazy {
        arrayListOf<BaseFragment>(DiscoverActivityFragment(), DiscoverInformationFragment())
    }

    private val tabs: List<TextView> by lazy {
        // Reads requireView, so it must first be touched after onCreateView has returned a view.
        // The two views are cached from then on.
        listOf(requireView().findViewById<TextView>(R.id.tvActivity), requireView().findViewById<TextView>(R.id.tvInformation))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.li_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vpMain = view.findViewById<ViewPager>(R.id.vpMain)
        showTabPages(vpMain, pages, tabs, ::selectTab)
        // The pager's listener hears only later page changes, so the first tab is marked here by
        // hand.
        selectTab(0)
    }

    private fun selectTab(index: Int) = markTab(tabs, index)
}
