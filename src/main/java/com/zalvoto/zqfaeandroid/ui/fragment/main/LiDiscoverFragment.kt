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
        listOf(requireView().findViewById<TextView>(R.id.tvActivity), requireView().findViewById<TextView>(R.id.tvInformation))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.li_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vpMain = view.findViewById<ViewPager>(R.id.vpMain)
        vpMain.offscreenPageLimit = pages.size
        vpMain.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = pages[position]
            override fun getCount(): Int = pages.size
        }
        vpMain.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectTab(position)
        })
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { vpMain.setCurrentItem(index, true) } }
        selectTab(0)
    }

    private fun selectTab(index: Int) {
        tabs.forEachIndexed { i, tab ->
            tab.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tab.setTextColor(ContextCompat.getColor(commonContext, if (i == index) R.color.textColorDark else R.color.textColorNormal))
        }
    }
}
