/*
 * Shows two online-product lists, transferring and transferred, as pages of a ViewPager that the
 * title tabs switch between. Each tab tap selects a page, and each scroll slides the flIndicator
 * bar by the first tab's measured width per page. Each page change recolours and rebolds both tab
 * labels. initData closes the screen when AppApplication.instance.checkUserUndoneSteps returns
 * null or false.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.graphics.Typeface
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.transfer.MyTransferredOnlineProductFragment
import com.zalvoto.zqfaeandroid.ui.fragment.transfer.MyTransferringOnlineProductFragment
import kotlinx.android.synthetic.main.my_transfer_online_product_activity.*

class MyTransferOnlineProductActivity : BaseActivity() {
    // Created once on first use; the pages list puts it at position 0, ahead of myTransferred at
    // position 1.
    private val myTransferring by lazy {
        MyTransferringOnlineProductFragment()
    }
    private val myTransferred by lazy {
        MyTransferredOnlineProductFragment()
    }
    private val pages by lazy {
        arrayListOf<BaseFragment>()
    }
    // Pixel distance the indicator moves per page, taken from tvTransferring's width; it stays 0
    // until the post callback in initTitle runs.
    private var indicatorTx = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_transfer_online_product_activity)

        initTitle()
        initViews()

        initData()
    }

    private fun initTitle() {
        tvTransferring.setOnClickListener {
            onTransferringClickHandler()
        }
        tvTransferred.setOnClickListener {
            onTransferredClickHandler()
        }
        itvLeft.setOnClickListener {
            finish()
        }
        // Posting defers the read until after layout, when measuredWidth is known rather than 0.
        tvTransferring.post {
            indicatorTx = tvTransferring.measuredWidth.toFloat()
        }
    }

    private fun initViews() {
        // Clearing first keeps the list at exactly two pages if this runs again.
        pages.clear()
        pages.add(myTransferring)
        pages.add(myTransferred)

        // A limit equal to the page count keeps both fragments attached while switching.
        vpMain.offscreenPageLimit = pages.size
        // With this behaviour only the visible fragment is moved to the resumed state; the other
        // stays started.
        vpMain.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = pages[position]

            override fun getCount() = pages.size
        }
        vpMain.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Example: width 200 px, position 0, offset 0.5 gives 100 px, halfway across;
                // position 1, offset 0 gives 200 px.
                flIndicator.translationX = (position + positionOffset) * indicatorTx
            }

            override fun onPageSelected(position: Int) {
                // Position 0 highlights the transferring tab in blue bold; any other position
                // highlights the transferred tab instead.
                if (position == 0) {
                    tvTransferring.setTextColor(ContextCompat.getColor(this@MyTransferOnlineProductActivity, R.color.textColorBlue))
                    tvTransferred.setTextColor(ContextCompat.getColor(this@MyTransferOnlineProductActivity, R.color.textColorDark))

                    tvTransferring.typeface = Typeface.DEFAULT_BOLD
                    tvTransferred.typeface = Typeface.DEFAULT
                } else {
                    tvTransferring.setTextColor(ContextCompat.getColor(this@MyTransferOnlineProductActivity, R.color.textColorDark))
                    tvTransferred.setTextColor(ContextCompat.getColor(this@MyTransferOnlineProductActivity, R.color.textColorBlue))

                    tvTransferring.typeface = Typeface.DEFAULT
                    tvTransferred.typeface = Typeface.DEFAULT_BOLD
                }
            }

        })
    }

    private fun initData() {
        // Only a true result lets the screen stay; null and false both finish it.
        when (AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)) {
            null -> {
                finish()
                return
            }
            false -> {
                finish()
                return
            }
            else -> {
            }
        }

    }

    private fun onTransferringClickHandler() {
        //防止未know measuredWidth时，会导致左右图层定位不一致
        if (indicatorTx <= 0) {
            return
        }
        // A smooth scroll fires onPageScrolled frames, so the indicator glides along with the
        // page.
        vpMain.setCurrentItem(0, true)
    }

    private fun onTransferredClickHandler() {
        //防止未know measuredWidth时，会导致左右图层定位不一致
        if (indicatorTx <= 0) {
            return
        }
        vpMain.setCurrentItem(1, true)
    }
}
