package com.zalvoto.zqfaeandroid.component.view.calendar

import android.view.View
import com.google.gson.JsonObject

/**
 * 日历月视图页面视图与本月数据
 */
data class CalendarData(val pageIndex: Int, val view: View, val data: JsonObject)
