/*
 * Date helpers that format with the device's default locale, shift a date by whole days through
 * Calendar, and count calendar days between two dates. dayInterval reuses toDateStr together with
 * a String-to-Date parse to strip the time of day before it compares.
 */
package com.zalvoto.zqfaeandroid.util.extension

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Desc：Date类扩展
 *
 */

/**
 * 将 Date?类型转为时间字符串，可设置默认值
 *
 * @return String 转换完成的日期时间字符串
 */
fun Date?.toDateStr(format: String = "yyyy-MM-dd HH:mm:ss", defaultStr: String = ""): String {
    // A null date returns defaultStr without building a formatter.
    if(this==null){
        return defaultStr
    }
    var dateStr = defaultStr
    // An invalid pattern makes SimpleDateFormat throw, and defaultStr is returned instead.
    try {
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        dateStr = sdf.format(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return dateStr
}

/**
 * 获取距离 Date 对象 days天前的 Date 对象
 */
fun Date.yesterday(days: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Calendar is lenient, so a day count past the month start rolls back: March 1 minus 1 day
    // gives the last day of February.
    calendar[Calendar.DATE] = calendar[Calendar.DATE] - days
    return calendar.time
}

/**
 * 获取距离 Date 对象 days天后的 Date 对象
 */
fun Date.tomorrow(days: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar[Calendar.DATE] = calendar[Calendar.DATE] + days
    return calendar.time
}

/**
 * 计算两个时间之间的天数
 *
 */
fun Date.dayInterval(toDate: Date): Int {
    val defaultDate = Date()
    val date = this
            .toDateStr("yyyy-MM-dd")
            .toDateObj("yyyy-MM-dd") ?: defaultDate
    val dateNew = toDate
            .toDateStr("yyyy-MM-dd")
            .toDateObj("yyyy-MM-dd") ?: defaultDate
    val calendar = Calendar.getInstance()
    calendar.time = date
    val timeOne = calendar.timeInMillis
    calendar.time = dateNew
    val timeTwo = calendar.timeInMillis
    // Rounding absorbs a daylight-saving hour: a 23-hour gap still counts as 1 day. The result is
    // negative when toDate is earlier.
    val dayInterval = Math.round((timeTwo - timeOne) / (1000 * 3600 * 24).toDouble())
    return dayInterval.toInt()
}
