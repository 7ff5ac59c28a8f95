/*
 * Shows a month header with previous and next arrows above a ViewPager that has one page for each
 * JSON month object passed to setData. Page indexes count months from January of the current year,
 * so index = (year − current year) × 12 + month − 1, and the pager opens on the current month. A
 * tapped day arrives through onChooseDay, which updates the chosen date, asks MonthAdapter to swap
 * the old and new selection, and notifies the OnStateChangeListener. A page swipe updates the
 * header, arrow visibility and showingMonthIndex. setData must run first, because onPageSelected
 * and onChooseDay cast the pager's adapter to MonthAdapter.
 */
package com.zalvoto.zqfaeandroid.component.view.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import java.util.Calendar
import java.util.Date

/**
 * 日历页面
 */
class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ChooseDayListener, ViewPager.OnPageChangeListener {
    private lateinit var itvPrevious: IconTextView
    private lateinit var tvCurMonth: TextView
    private lateinit var itvNextMonth: IconTextView

    private lateinit var vpMonths: ViewPager
    /**
     * Today at construction time; both the header text and the page index formula measure from it.
     */
    private var current = Date()
    /**
     * Starts as today and is replaced by each tapped day; setData hands it to each new
     * MonthAdapter.
     */
    private var choosed = current
    private var showingMonthIndex = 0
    private var stateChangeListener: OnStateChangeListener? = null

    init {
        orientation = VERTICAL
        val calendar = Calendar.getInstance()
        calendar.time = current
        // Calendar.MONTH is zero-based, so today in March gives index 2, the third page, which
        // setData later selects.
        showingMonthIndex = calendar.get(Calendar.MONTH)


        val headView: View =
            LayoutInflater.from(context).inflate(R.layout.calendar_head, null, false)
        val contentView: View =
            LayoutInflater.from(context).inflate(R.layout.calendar_content, null, false)
        addView(headView)
        addView(contentView)
        initViews(headView, contentView)
    }

    private fun initViews(head: View, content: View) {
        itvPrevious = head.findViewById(R.id.itvPrevious)
        tvCurMonth = head.findViewById(R.id.tvCurMonth)
        itvNextMonth = head.findViewById(R.id.itvNextMonth)
        tvCurMonth.text = current.toDateStr("yyyy 年 MM 月")

        vpMonths = content.findViewById(R.id.vpMonths)
        vpMonths.offscreenPageLimit = 6 //表示页面左、右各缓存多少页
        vpMonths.addOnPageChangeListener(this)
        // Arrows step one page from the index that onPageSelected records; onPageSelected hides
        // the arrow at either end, so out-of-range steps are not offered.
        itvPrevious.setOnClickListener { vpMonths.setCurrentItem(showingMonthIndex - 1, true) }
        itvNextMonth.setOnClickListener { vpMonths.setCurrentItem(showingMonthIndex + 1, true) }
    }

    /**
     * 设置日期数据
     */
    fun setData(dataArr: JsonArray) {
        val itemVieArr = arrayListOf<CalendarData>()
        dataArr.forEachIndexed { index, dataItem ->
            val itemView: View =
                LayoutInflater.from(context).inflate(R.layout.calendar_month, null, false) //月视图
            itemVieArr.add(CalendarData(index, itemView, dataItem.asJsonObject))
        }
        // A new adapter is built on every call, carrying the current selection.
        vpMonths.adapter = MonthAdapter(context, this, itemVieArr, choosed)
        vpMonths.setCurrentItem(showingMonthIndex, false)
    }

    /**
     * 日历点击切换日期的监听器
     */
    fun setOnStateChangeListener(stateChangeListener: OnStateChangeListener?) {
        this.stateChangeListener = stateChangeListener
    }


    /**
     * 日历项的点击事件
     */
    override fun onChooseDay(day: Int, month: Int, year: Int) {
// 计算选中日期的新指针
        val chooseDataModified = Calendar.getInstance().apply {
            time = choosed // 默认选中数据
        }
        // The old selection is read before the Calendar is overwritten, because the same instance
        // then receives the tapped date.
        val chooseSeletYear = chooseDataModified[Calendar.YEAR]
        val chooseSelectMonth = chooseDataModified[Calendar.MONTH] + 1
        val chooseSelectDay = chooseDataModified[Calendar.DAY_OF_MONTH]

        chooseDataModified.set(Calendar.YEAR, year)
        // The incoming month is 1-based, so one is subtracted for Calendar.
        chooseDataModified.set(Calendar.MONTH, month - 1)
        chooseDataModified.set(Calendar.DAY_OF_MONTH, day)
        choosed = chooseDataModified.time


        //计算旧选中日期与点击日期的index，用以切换旧新两个日期的文字颜色
        val todayCal = chooseDataModified.apply { time = current }
        // The same Calendar instance has just been reset to today, and only its year is used.
        val todayYear = todayCal[Calendar.YEAR]

        // With current year Y, an old selection in month 3 of Y+1 gives 1 × 12 + 3 − 1 = 14.
        val oldIndex = (chooseSeletYear - todayYear) * 12 + chooseSelectMonth - 1 //旧日期index
        val newIndex = (year - todayYear) * 12 + month - 1 //选中日期index
        //切换日期
        (vpMonths.adapter as MonthAdapter).onChooseDay(
            choosed,
            oldIndex,
            chooseSelectDay,
            newIndex,
            day
        )
        this.stateChangeListener?.onChooseDayChange(choosed)
    }

    /**
     * ViewPager的页面切换监听
     */
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        val monthAdapter = vpMonths.adapter as MonthAdapter
        val curMonth = monthAdapter.pages[position].data
        // Arrows are hidden on the first and last pages, so the buttons cannot step past the
        // adapter's page list.
        itvPrevious.visibility = if (position <= 0) View.INVISIBLE else View.VISIBLE
        itvNextMonth.visibility =
            if (position < monthAdapter.pages.size - 1) View.VISIBLE else View.INVISIBLE

        // The header uses the year and month fields of the page's JSON, not values computed from
        // the index.
        val month = curMonth.intValue("month")
        val year = curMonth.intValue("year")
        tvCurMonth.text = String.format(
            context.getString(R.string.calendarFormatStr), year, month
        )
        showingMonthIndex = position
        this.stateChangeListener?.onShowingMonthChange(year, month, position)
    }

    /**
     * 选中日期与显示月份变化的监听器
     */
    interface OnStateChangeListener {
        fun onShowingMonthChange(showingYear: Int, showingMonth: Int, showingMonthIndex: Int)
        fun onChooseDayChange(chooseDay: Date)
    }
}
