/*
 * Shows four honor-product pages (overview, holdings, transfers, contracts) in a pager that cannot
 * be swiped, switched only through a radio group of icon tabs. The tab icons, the tab buttons and
 * the pages sit in parallel lists that share one index. initViews loads and sizes the icons, binds
 * the tabs to toPage, builds the pager adapter, then opens the page named by the launching intent.
 * toPage is the single place that updates currentPageIndex, the tab visuals, the checked button
 * and the visible page together.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.NoScrollViewPager
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseActivity
import com.zalvoto.zqfaeandroid.ui.fragment.honor.ContractOfflineProductFragment
import com.zalvoto.zqfaeandroid.ui.fragment.honor.HoldOfflineProductFragment
import com.zalvoto.zqfaeandroid.ui.fragment.honor.HonorOverviewFragment
import com.zalvoto.zqfaeandroid.ui.fragment.honor.MyTransferOfflineProductFragment
import com.zalvoto.zqfaeandroid.util.extension.toast

class MyHonorProductActivity : HonorBaseActivity() {
    /**
     * Starts at 0 to match the tab that initViews styles by hand. Because toPage returns early on
     * an equal index, an initial toPage(0) does nothing.
     */
    private var currentPageIndex = 0

    /**
     * Index i here matches rbTabs[i] and pages[i]: 0 overview, 1 hold, 2 transfer, 3 contract.
     */
    private val tabIconSelectDrawables: ArrayList<Drawable> by lazy {
        ArrayList<Drawable>()
    }
    private val tabIconNormalDrawables: ArrayList<Drawable> by lazy {
        ArrayList<Drawable>()
    }

    private val tabSelectColor: Int by lazy {
        ContextCompat.getColor(this, R.color.honorGoldenNormal)
    }
    private val tabNormalColor: Int by lazy {
        ContextCompat.getColor(this, R.color.honorWhiteNormal)
    }

    private val rbTabs: ArrayList<RadioButton> by lazy {
        ArrayList<RadioButton>()
    }
    private val pages: ArrayList<BaseFragment> by lazy {
        ArrayList<BaseFragment>()
    }

    private val honorOverview by lazy { HonorOverviewFragment() }
    private val holdOfflineProduct by lazy { HoldOfflineProductFragment() }
    private val myTransferOfflineProduct
            by lazy { MyTransferOfflineProductFragment() }
    private val contractOfflineProduct
            by lazy { ContractOfflineProductFragment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_honor_product_activity)
        initViews()
    }

    private fun initViews() {
        val overviewNormal = ContextCompat.getDrawable(this, R.mipmap.overview_normal)
        val holdNormal = ContextCompat.getDrawable(this, R.mipmap.hold_normal)
        val transferNormal = ContextCompat.getDrawable(this, R.mipmap.transfer_normal)
        val contractNormal = ContextCompat.getDrawable(this, R.mipmap.contract_normal)

        val overviewSelect = ContextCompat.getDrawable(this, R.mipmap.overview_select)
        val holdSelect = ContextCompat.getDrawable(this, R.mipmap.hold_select)
        val transferSelect = ContextCompat.getDrawable(this, R.mipmap.transfer_select)
        val contractSelect = ContextCompat.getDrawable(this, R.mipmap.contract_select)

        // If any icon is missing, the user sees a toast and the activity finishes before any tab
        // or pager is wired.
        if (overviewNormal == null || holdNormal == null
            || transferNormal == null || contractNormal == null
            || overviewSelect == null || holdSelect == null
            || transferSelect == null || contractSelect == null
        ) {
            R.string.loadResourceFailed.toast(this)
            finish()
            return
        }

        tabIconNormalDrawables.add(overviewNormal)
        tabIconNormalDrawables.add(holdNormal)
        tabIconNormalDrawables.add(transferNormal)
        tabIconNormalDrawables.add(contractNormal)

        tabIconSelectDrawables.add(overviewSelect)
        tabIconSelectDrawables.add(holdSelect)
        tabIconSelectDrawables.add(transferSelect)
        tabIconSelectDrawables.add(contractSelect)

        // setCompoundDrawables draws a drawable within its bounds, so each icon needs a square of
        // tabIconSize here or it would draw at zero size.
        val imgSize = resources.getDimension(R.dimen.tabIconSize).toInt()
        for (i in tabIconSelectDrawables.indices) {
            tabIconSelectDrawables[i].setBounds(0, 0, imgSize, imgSize)
            tabIconNormalDrawables[i].setBounds(0, 0, imgSize, imgSize)
        }

        rbTabs.add(findViewById(R.id.rbTabOverview))
        rbTabs.add(findViewById(R.id.rbTabHold))
        rbTabs.add(findViewById(R.id.rbTabTransfer))
        rbTabs.add(findViewById(R.id.rbTabContract))

        // Tab 0 is styled here rather than through toPage, since toPage(0) returns at once while
        // currentPageIndex is 0. The loop below sets only the normal icons. The other tabs keep
        // their layout text color until toPage runs.
        rbTabs[0].setCompoundDrawables(null, tabIconSelectDrawables[0], null, null)
        rbTabs[0].setTextColor(tabSelectColor)
        // This runs before the listener is attached, so checking it does not trigger toPage.
        rbTabs[0].isChecked = true
        for (i in 1 until rbTabs.size) {
            rbTabs[i].setCompoundDrawables(null, tabIconNormalDrawables[i], null, null)
        }
        // Maps each tab id to its page index. Any other id is ignored.
        findViewById<RadioGroup>(R.id.rgMainTabs).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbTabOverview -> {
                    toPage(0)
                }
                R.id.rbTabHold -> {
                    toPage(1)
                }
                R.id.rbTabTransfer -> {
                    toPage(2)
                }
                R.id.rbTabContract -> {
                    toPage(3)
                }
                else -> Unit
            }
        }

        pages.add(honorOverview)
        pages.add(holdOfflineProduct)
        pages.add(myTransferOfflineProduct)
        pages.add(contractOfflineProduct)

        with(findViewById<NoScrollViewPager>(R.id.vpMain)) {
            setNoScroll(true)
            // With four pages this is 3, so every page stays attached and none is rebuilt when
            // tabs switch.
            offscreenPageLimit = pages.size - 1
            adapter = object :
                FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount(): Int {
                    return pages.size
                }

                // Returns the same lazily created fragment each time, so each tab always shows one
                // instance.
                override fun getItem(position: Int): Fragment {
                    return pages[position]
                }
            }
        }
        // Falls back to 0 when the extra is absent. In that case the call below makes no change.
        var toPageIndex = 0
        try {
            toPageIndex = intent.getIntExtra("pageIndex", 0)
        } catch (e: Exception) {

        }
        toPage(toPageIndex)
    }

    /**
     * Switching tabs, whether by tap or by code, ends here. For example, a tap on Transfer calls
     * toPage(2): index 2 gets the select icon and gold text, and the other tabs get normal icons
     * and white text.
     */
    fun toPage(toPageIndex: Int) {
        if (currentPageIndex == toPageIndex) {
            return
        }
        currentPageIndex = toPageIndex
        for (i in rbTabs.indices) {
            if (i == currentPageIndex) {
                rbTabs[i].setCompoundDrawables(null, tabIconSelectDrawables[i], null, null)
                rbTabs[i].setTextColor(tabSelectColor)
            } else {
                rbTabs[i].setCompoundDrawables(null, tabIconNormalDrawables[i], null, null)
                rbTabs[i].setTextColor(tabNormalColor)
            }
        }
        // Checking the button makes the group listener call toPage again with the same index. That
        // call returns at once, because currentPageIndex was already set above.
        rbTabs[currentPageIndex].isChecked = true
        // false skips the scroll animation and jumps straight to the page.
        findViewById<NoScrollViewPager>(R.id.vpMain).setCurrentItem(currentPageIndex, false)
    }
}
