/*
 * A centred horizontal row of round text tabs, one per title, tied to a ViewPager. setViewPager
 * rebuilds the tabs and moves its page listener from the previously bound pager to the new one.
 * Both page changes and tab clicks end in select, which recolours every tab. A click first asks
 * the optional TabClickListener, which can keep the pager where it is.
 */
package com.zalvoto.zqfaeandroid.component.view.indicator

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.ScreenUtil

/**
 * 跟随ViewPager的页签指示器：每页一个圆形页签，当前页高亮，点击页签翻到该页
 */
class ScrollIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * If this is null, or onTabClick returns anything but true, the click turns the pager to the
     * tab's index.
     */
    private var tabClickListener: TabClickListener? = null

    private var boundPager: ViewPager? = null
    /**
     * Together with boundPager, this keeps the listener that was added, so the next setViewPager
     * can detach it. Otherwise the old pager would keep recolouring these tabs.
     */
    private var pageListener: ViewPager.OnPageChangeListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setViewPager(viewPager: ViewPager, titles: List<String>) {
        removeAllViews()
        // Each tab is a square of this size with a third of it as margin on each side. For
        // example, 48 px tabs get 16 px start and end margins.
        val size = ScreenUtil.dp2px(context, 24f).toInt()
        titles.forEachIndexed { index, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setOnClickListener {
                    // 监听器返回true时拦截点击，不翻页
                    if (tabClickListener?.onTabClick(index) != true) viewPager.currentItem = index
                }
            }, LayoutParams(size, size).apply { marginStart = size / 3; marginEnd = size / 3 })
        }
        // The listener is removed before a new one is added, so calling this twice with the same
        // pager does not register two listeners.
        pageListener?.let { boundPager?.removeOnPageChangeListener(it) }
        val listener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        }
        viewPager.addOnPageChangeListener(listener)
        boundPager = viewPager
        pageListener = listener
        // Adding the listener does not report the page already shown, so the current item is
        // highlighted here.
        select(viewPager.currentItem)
    }

    fun setOnTabClickListener(listener: TabClickListener?) {
        tabClickListener = listener
    }

    private fun select(position: Int) {
        // A position with no tab, such as a pager with more pages than titles, leaves every tab
        // unselected. The cast below holds for the children that setViewPager adds.
        for (index in 0 until childCount) {
            val selected = index == position
            (getChildAt(index) as TextView).apply {
                setTextColor(if (selected) Color.WHITE else ContextCompat.getColor(context, R.color.textColorBlack))
                // A new oval drawable is built for each tab on every call, filled with primary
                // when selected and divider otherwise.
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(context, if (selected) R.color.primary else R.color.divider))
                }
            }
        }
    }
}
