/*
 * Robolectric builds an activity, puts a CalendarView in it, feeds it a year of months shaped like
 * the server's JSON, and checks the day cells of the month shown. The view, the chosen date caught
 * by its listener, and the data are all fields built once per test instance, so each test starts
 * from a fresh calendar. Every check first calls cells(), which idles the main looper before
 * reading the shown page's RecyclerView, so posted layout work has run. Cells are found by their
 * day text and compared by text colour, visibility and the drawable resource their background came
 * from.
 */
package com.zalvoto.zqfaeandroid.component.view.calendar

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CalendarMarksTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val today = Calendar.getInstance()
    /**
     * The contract falls on the 3rd, or on the 4th when today is the 3rd, so the today mark and
     * the contract outline never land on the same cell.
     */
    private val contractDay = if (today[Calendar.DAY_OF_MONTH] == 3) 4 else 3
    /**
     * Set only by the listener's onChooseDayChange; stays null until the view reports a choice.
     */
    private var chosen: Date? = null
    private val calendar = CalendarView(activity).apply {
        activity.setContentView(this)
        // The listener is set before setData, so anything the view reports from then on is
        // recorded in chosen.
        setOnStateChangeListener(object : CalendarView.OnStateChangeListener {
            override fun onShowingMonthChange(showingYear: Int, showingMonth: Int, showingMonthIndex: Int) {}
            override fun onChooseDayChange(chooseDay: Date) { chosen = chooseDay }
        })
        setData(year())
    }

    /** This year's months as the server sends them; Sundays rest, one day has a contract. */
    private fun year() = JsonArray().apply {
        for (m in 0..11) {
            // clear() drops the current time fields so only year, month m (0-based) and day 1 are
            // set; the JSON month is m + 1, so m = 0 is sent as month 1.
            val c = Calendar.getInstance().apply { clear(); set(today[Calendar.YEAR], m, 1) }
            val days = JsonArray()
            // getActualMaximum gives the month's real length, for example 29 for February in a
            // leap year.
            for (d in 1..c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                c[Calendar.DAY_OF_MONTH] = d
                days.add(JsonObject().apply {
                    addProperty("day", d)
                    addProperty("dayInWeek", c[Calendar.DAY_OF_WEEK])
                    addProperty("isRestDay", c[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY)
                    addProperty("isToday", m == today[Calendar.MONTH] && d == today[Calendar.DAY_OF_MONTH])
                    add("contracts", JsonArray().apply { if (d == contractDay) add("C1") })
                })
            }
            add(JsonObject().apply {
                addProperty("year", today[Calendar.YEAR]); addProperty("month", m + 1); add("days", days)
            })
        }
    }

    /** The cells of the month shown: blank cells first, then one per day. */
    private fun cells(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val pager = calendar.findViewById<ViewPager>(R.id.vpMonths)
        // Only the page at the pager's current item is read; its RecyclerView children are the
        // cells laid out so far.
        val rv = (pager.adapter as MonthAdapter).pages[pager.currentItem].view.findViewById<RecyclerView>(R.id.rvMonth)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Matches on the exact day text; throws NoSuchElementException when no cell shows that day.
     */
    private fun List<View>.day(d: Int) = first { it.findViewById<TextView>(R.id.tvDay).text == "$d" }
    private fun View.text() = findViewById<TextView>(R.id.tvDay)
    /**
     * Robolectric's shadow records the resource id a drawable was inflated from, so backgrounds
     * are compared by resource rather than by pixels.
     */
    private fun View.background() = shadowOf(text().background).createdFromResId

    @Test
    fun monthStartsOnTheWeekdayOfDayOne() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so first − 1 blank cells precede day
        // 1: a month starting on a Wednesday (4) has three invisible cells and "1" at index 3.
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }[Calendar.DAY_OF_WEEK]
        val cells = cells()
        cells.take(first - 1).forEach { assertEquals(View.INVISIBLE, it.text().visibility) }
        assertEquals("1", cells[first - 1].text().text)
    }

    @Test
    fun todayStartsChosenAndCarriesTheTodayMark() {
        val todayCell = cells().day(today[Calendar.DAY_OF_MONTH])
        assertEquals(R.drawable.bg_calendar_day_round_rect, todayCell.background())
        assertEquals(Color.WHITE, todayCell.text().currentTextColor)
        assertEquals(View.VISIBLE, todayCell.findViewById<View>(R.id.vIndicator).visibility)
        assertEquals(View.INVISIBLE, cells().day(contractDay).findViewById<View>(R.id.vIndicator).visibility)
    }

    @Test
    fun contractDaysAreOutlinedAndRestDaysPaler() {
        val cells = cells()
        assertEquals(R.drawable.bg_calendar_day_round_rect_stroke, cells.day(contractDay).background())
        val c = Calendar.getInstance()
        // Days 1 to 28 exist in every month and hold four Sundays, so both lists stay non-empty
        // after today is removed; c is moved to each day of the current month to read its weekday.
        val (rest, work) = (1..28).filter { it != today[Calendar.DAY_OF_MONTH] }
            .partition { c[Calendar.DAY_OF_MONTH] = it; c[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY }
        assertEquals(activity.getColor(R.color.textColorLighter), cells.day(rest[0]).text().currentTextColor)
        assertEquals(activity.getColor(R.color.textColorDark), cells.day(work[0]).text().currentTextColor)
    }

    @Test
    fun tappingADayChoosesItInsteadOfToday() {
        cells().day(contractDay).performClick()
        // Cells are read again after the click so the looper has run and the new marks are drawn.
        val cells = cells()
        assertEquals(R.drawable.bg_calendar_day_round_rect, cells.day(contractDay).background())
        assertNotEquals(R.drawable.bg_calendar_day_round_rect, cells.day(today[Calendar.DAY_OF_MONTH]).background())
        // chosen!! fails the test if the listener never reported a choice.
        assertEquals(contractDay, Calendar.getInstance().apply { time = chosen!! }[Calendar.DAY_OF_MONTH])
    }
}
