/*
 * Pages months into a ViewPager from a list of CalendarData, each pairing a prebuilt view with
 * that month's JSON. When a page is created, its rvMonth list becomes a fixed seven-column grid.
 * DayAdapter fills it with blank leading cells and the month's days, and each day is flagged
 * isChoosed against choosed. onChooseDay later updates choosed, moves the flag between two pages'
 * day entries and refreshes both grids.
 */
package com.zalvoto.zqfaeandroid.component.view.calendar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import java.util.Calendar
import java.util.Date

class MonthAdapter(
    val context: Context,
    val listener: ChooseDayListener?,
    var pages: ArrayList<CalendarData>,
    var choosed: Date
) : PagerAdapter() {

    /**
     * Returns the page's own view, so isViewFromObject can match it by equality and destroyItem
     * can remove it by position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val data = pages[position]
        val rvMonth: RecyclerView = data.view.findViewById(R.id.rvMonth)

        rvMonth.setHasFixedSize(true)
        // Both scroll checks return false, so the grid never scrolls on its own inside the page.
        val gridLayoutManager =
            object : GridLayoutManager(context, 7) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        rvMonth.layoutManager = gridLayoutManager
        rvMonth.isNestedScrollingEnabled = false

        initMonthDays(data.data, rvMonth)

        container.addView(data.view)
        return data.view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(pages[position].view)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Does nothing when no entry has day 1, so rvMonth keeps no adapter.
     */
    private fun initMonthDays(
        monthData: JsonObject,
        rvMonth: RecyclerView
    ) {
        val days = monthData.jsonArrayValue("days")
        val year = monthData.intValue("year")
        val month = monthData.intValue("month")

        val firstDay = days.map {
            it.jsonObjectValue()
        }.filter {
            it.intValue("day") == 1
        }

        if (firstDay.isNotEmpty()) {
            val dayInWeek = firstDay[0].intValue("dayInWeek")

            val blankDay = JsonObject()
            blankDay.addProperty("isBlank", true)

            val dateDays = JsonArray()
            // Pads the first week so day 1 lands in its weekday column: dayInWeek 3 gives two
            // blank cells, dayInWeek 1 gives none. The same blankDay object is reused for every
            // pad.
            for (i in 0 until dayInWeek - 1) {
                dateDays.add(blankDay)
            }

            val curCalendar = Calendar.getInstance()
            curCalendar.time = choosed
            days.forEach {
                // Calendar.MONTH counts from zero, hence the +1 before comparing with month: a
                // choosed date in March gives 2 + 1 = 3.
                if (curCalendar.get(
                        Calendar.YEAR
                    ) == year && curCalendar.get(
                        Calendar.MONTH
                    ) + 1 == month && curCalendar.get(
                        Calendar.DAY_OF_MONTH
                    ) == it.jsonObjectValue().intValue("day")
                ) {
                    it.jsonObjectValue().addProperty("isChoosed", true)
                } else {
                    it.jsonObjectValue().addProperty("isChoosed", false)
                }
                dateDays.add(it)
            }

            rvMonth.adapter = DayAdapter(context, year, month, listener, dateDays)
            (rvMonth.adapter as DayAdapter).notifyDataSetChanged()
        }
    }

    /**
     * Clears before setting, so re-choosing the same day on the same page leaves it marked. Every
     * entry matching oldDay is cleared, not just the first.
     */
    fun onChooseDay(
        newChoosed: Date,
        oldMonthIndex: Int,
        oldDay: Int,
        newMonthIndex: Int,
        newDay: Int
    ) {
        choosed = newChoosed

        pages[oldMonthIndex].data.jsonArrayValue("days").map {
            it.jsonObjectValue()
        }.filter {
            it.intValue("day") == oldDay
        }.forEach {
            it.addProperty("isChoosed", false)
        }

        pages[newMonthIndex].data.jsonArrayValue("days").map {
            it.jsonObjectValue()
        }.filter {
            it.intValue("day") == newDay
        }.forEach {
            it.addProperty("isChoosed", true)
        }

        // The ?. calls skip grids that have no adapter yet. When both indexes are equal, the same
        // grid is refreshed twice.
        pages[oldMonthIndex].view.findViewById<RecyclerView>(R.id.rvMonth)?.adapter?.notifyDataSetChanged()
        pages[newMonthIndex].view.findViewById<RecyclerView>(R.id.rvMonth)?.adapter?.notifyDataSetChanged()
    }
}
