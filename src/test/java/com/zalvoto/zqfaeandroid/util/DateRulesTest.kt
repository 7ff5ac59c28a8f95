/*
 * Pins down the date extensions. Text in the "yyyy-MM-dd HH:mm:ss" form parses to a Date and
 * formats back unchanged, and null or unparseable input falls back to the given default.
 * dayInterval counts calendar days rather than 24-hour blocks, and yesterday and tomorrow shift
 * across month and year ends.
 */
package com.zalvoto.zqfaeandroid.util

import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.tomorrow
import com.zalvoto.zqfaeandroid.util.extension.yesterday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Date
import java.util.TimeZone

class DateRulesTest {

    /**
     * The !! fails the test at once with a NullPointerException when the text does not parse,
     * instead of passing null on to the extension under test.
     */
    private fun date(text: String) = text.toDateObj()!!

    @Test
    fun dateTextRoundTripsAndFallsBack() {
        assertEquals("2024-02-29 13:05:09", date("2024-02-29 13:05:09").toDateStr())
        assertEquals("2024/02/29", date("2024-02-29 13:05:09").toDateStr("yyyy/MM/dd"))
        assertEquals("none", (null as Date?).toDateStr(defaultStr = "none"))
        assertNull("not a date".toDateObj())
        assertEquals(Date(0), "bad".toDateObj(defaultDate = Date(0)))
    }

    @Test
    fun dayIntervalCountsCalendarDaysAndCanBeNegative() {
        // These two times are only two minutes apart but fall on different dates, so the interval
        // is 1; the next line is almost a full day apart on one date and gives 0.
        assertEquals(1, date("2024-03-01 23:59:00").dayInterval(date("2024-03-02 00:01:00")))
        assertEquals(0, date("2024-03-01 00:00:00").dayInterval(date("2024-03-01 23:59:59")))
        // When the argument is earlier than the receiver, the count is negative.
        assertEquals(-3, date("2024-03-04 08:00:00").dayInterval(date("2024-03-01 08:00:00")))
        // A day that daylight saving shortens to 23 hours still counts as a day.
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so it is restored in finally to keep later tests from
        // running in New York time.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            // In New York, 10 March 2024 has 23 hours, so noon to noon across it spans only 47
            // hours; dividing by 24 hours would give 1, but 2 is expected.
            assertEquals(2, date("2024-03-09 12:00:00").dayInterval(date("2024-03-11 12:00:00")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun dayShiftsCrossMonthEnds() {
        // 2024 is a leap year, so one day before 1 March is 29 February.
        assertEquals("2024-02-29", date("2024-03-01 10:00:00").yesterday(1).toDateStr("yyyy-MM-dd"))
        assertEquals("2025-01-02", date("2024-12-31 10:00:00").tomorrow(2).toDateStr("yyyy-MM-dd"))
    }
}
