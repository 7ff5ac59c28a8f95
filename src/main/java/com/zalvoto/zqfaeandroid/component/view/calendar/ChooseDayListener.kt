/*
 * Passes a tapped day, its 1-based month and its year to the calendar.
 */
package com.zalvoto.zqfaeandroid.component.view.calendar

interface ChooseDayListener {
    fun onChooseDay(day: Int, month: Int, year: Int)
}
