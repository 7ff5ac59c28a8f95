/*
 * Hosts two child fragments in a ViewPager under two tappable tab titles. The titles restyle
 * themselves continuously from the pager's scroll position. initViews fills the pages list, and
 * that list is the only source for both the adapter's getItem and getCount. It also installs a
 * page-change listener that scales, bolds and recolours the titles, and click handlers that switch
 * pages. toPage lets callers outside the fragment move the pager to one of the two pages.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.finance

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

class FinanceTransferFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.finance_transfer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * The lazy properties keep one instance of each child fragment for this fragment's lifetime.
     * The same objects are handed back whenever the view is rebuilt.
     */
    private val optimalFragment by lazy { OptimalTransferFragment() }
    private val honorFragment by lazy { HonorTransferFragment() }
    private val pages by lazy { arrayListOf<BaseFragment>() }

    private fun initViews() {
        // onViewCreated can run again for the same fragment instance. Without clearing first, the
        // list would grow to four entries and getCount would report 4.
        pages.clear()
        pages.add(optimalFragment)
        pages.add(honorFragment)
        // A limit equal to the page count (2) keeps the non-visible page attached as well.
        requireView().findViewById<ViewPager>(R.id.vpMain).offscreenPageLimit = pages.size

        // With this behaviour, only the visible child fragment is resumed, and the other is held
        // at STARTED.
        requireView().findViewById<ViewPager>(R.id.vpMain).adapter =
            object : FragmentStatePagerAdapter(
                childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                // The adapter returns the stored instances instead of creating new fragments per
                // position.
                override fun getItem(position: Int): Fragment = pages[position]

                override fun getCount(): Int = pages.size
            }

        requireView().findViewById<ViewPager>(R.id.vpMain)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Tab titles scale between 0.9 and 1.0 following the scroll position
                    val value = position + positionOffset
                    // value goes from 0 on the first page to 1 on the second. At 0 the scales are
                    // 1.0 and 0.9, at 0.5 both are 0.95, and at 1 they are 0.9 and 1.0.
                    val leftAlpha = (1 - 0.1 * value).toFloat()
                    val rightAlpha = (0.1 * value + 0.9).toFloat()
                    requireView().findViewById<TextView>(R.id.tvOptimalTransfer).scaleX = leftAlpha
                    requireView().findViewById<TextView>(R.id.tvOptimalTransfer).scaleY = leftAlpha
                    requireView().findViewById<TextView>(R.id.tvHonorTransfer).scaleX = rightAlpha
                    requireView().findViewById<TextView>(R.id.tvHonorTransfer).scaleY = rightAlpha

                    // Bold weight and the dark colour switch titles once the scroll passes the
                    // midpoint. For example, at value 0.6 the second title is already bold before
                    // the page settles.
                    if (value > 0.5) {
                        requireView().findViewById<TextView>(R.id.tvOptimalTransfer).typeface =
                            Typeface.DEFAULT
                        requireView().findViewById<TextView>(R.id.tvOptimalTransfer).setTextColor(
                            ContextCompat.getColor(commonContext, R.color.textColorNormal)
                        )
                        requireView().findViewById<TextView>(R.id.tvHonorTransfer).typeface =
                            Typeface.DEFAULT_BOLD
                        requireView().findViewById<TextView>(R.id.tvHonorTransfer).setTextColor(
                            ContextCompat.getColor(commonContext, R.color.textColorDark)
                        )
                    } else {
                        requireView().findViewById<TextView>(R.id.tvOptimalTransfer).typeface =
                            Typeface.DEFAULT_BOLD
                        requireView().findViewById<TextView>(R.id.tvOptimalTransfer).setTextColor(
                            ContextCompat.getColor(commonContext, R.color.textColorDark)
                        )
                        requireView().findViewById<TextView>(R.id.tvHonorTransfer).typeface =
                            Typeface.DEFAULT
                        requireView().findViewById<TextView>(R.id.tvHonorTransfer).setTextColor(
                            ContextCompat.getColor(commonContext, R.color.textColorNormal)
                        )
                    }
                }

                // These callbacks stay empty because all title styling comes from onPageScrolled.
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageSelected(position: Int) {}
            })
        // A smooth setCurrentItem scrolls the pager, which fires onPageScrolled, so tapping a
        // title animates the title styling too.
        requireView().findViewById<TextView>(R.id.tvOptimalTransfer).setOnClickListener {
            requireView().findViewById<ViewPager>(R.id.vpMain).setCurrentItem(0, true)
        }
        requireView().findViewById<TextView>(R.id.tvHonorTransfer).setOnClickListener {
            requireView().findViewById<ViewPager>(R.id.vpMain).setCurrentItem(1, true)
        }
    }

    /**
     * Indices other than 0 and 1 are ignored. requireView throws if this is called while the
     * fragment has no view.
     */
    fun toPage(toPageIndex: Int) {
        when (toPageIndex) {
            0 -> {
                requireView().findViewById<ViewPager>(R.id.vpMain).setCurrentItem(0, true)
            }
            1 -> {
                requireView().findViewById<ViewPager>(R.id.vpMain).setCurrentItem(1, true)
            }
        }
    }

}
