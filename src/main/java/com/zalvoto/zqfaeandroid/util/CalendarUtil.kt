/*
 * Creates, finds and deletes system calendar events through the calendar content provider, using
 * raw column names on the calendars, events and reminders URIs. addSystemCalendarEvent first
 * resolves a calendar id through getSystemCalendarAccount. That method reads the first calendars
 * row and, if there is none, inserts a local calendar as a sync adapter and reads again. The event
 * row is inserted next, followed by a reminder row tied to the event's new id.
 * deleteSystemCalendarEvent and systemCalendarEventsAlreadyExist each scan every event row in the
 * provider, not only this calendar's, and match by title. Missing cursors and failed inserts are
 * reported as false, null or -1.
 */
package com.zalvoto.zqfaeandroid.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.net.Uri
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.tomorrow
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Android 日历事件提醒工具类
 */
class CalendarUtil {

    companion object {

        /**
         * Provider URIs for the calendars, events and reminders tables; every query and insert
         * below parses one of them.
         */
        private const val CALENDAR_URL = "content://com.android.calendar/calendars"
        private const val CALENDAR_EVENT_URL = "content://com.android.calendar/events"
        private const val CALENDAR_REMINDER_URL = "content://com.android.calendar/reminders"

        /**
         * Values written into the calendar row created by addSystemCalendarAccount; the account
         * name and type are also appended to its insert URI.
         */
        private const val CALENDAR_NAME = "ZqfaeCalendar"
        private const val CALENDAR_ACCOUNT_NAME = "calendar@app.example"
        private const val CALENDAR_ACCOUNT_TYPE = "com.android.exchange"
        private const val CALENDAR_DISPLAY_NAME = "金黔提醒"

        /**
         * 添加新日历事件
         */
        fun addSystemCalendarEvent(context: Context, title: String, desc: String, beginTime: Long): Boolean {
            // 获取日历账户 ID，若无账户存在则创建账户并返回新账户 ID
            val systemCalendarAccount = getSystemCalendarAccount(context)
            // Any negative id, from a missing cursor, an empty calendars table or a failed insert,
            // stops here before an event is written.
            if (systemCalendarAccount < 0) {
                // 创建账户失败，返回
                return false
            }
            // 添加日历事件
            val event = ContentValues()
            event.put("title", title)
            event.put("description", desc)
            // 插入事件到日历账户
            event.put("calendar_id", systemCalendarAccount)
            // The Calendar round trip keeps the millisecond value unchanged, so start equals
            // beginTime and end is start plus 3,600,000; a beginTime of 1,000,000 gives dtend
            // 4,600,000.
            val mCalendar = Calendar.getInstance()
            // 事件开始时间
            mCalendar.timeInMillis = beginTime
            val start = mCalendar.time.time
            // 事件结束时间，默认为一个小时
            mCalendar.timeInMillis = start + 60 * 60 * 1000
            val end = mCalendar.time.time
            event.put("dtstart", start)
            event.put("dtend", end)
            // hasAlarm marks the event as having the reminder that is inserted after it.
            event.put("hasAlarm", 1)
            // The event zone is fixed here, while a calendar created by addSystemCalendarAccount
            // takes the device's default zone.
            event.put("eventTimezone", "Asia/Shanghai")
            val newEvent = context.contentResolver.insert(Uri.parse(CALENDAR_EVENT_URL), event)
                    ?: return false // 事件添加失败
            // The new row id is the last path segment of the returned URI and links the reminder
            // row to this event.
            val eventID = ContentUris.parseId(newEvent)
            // 添加日历提醒事件
            val values = ContentValues()
            values.put("event_id", eventID)
            // The reminder is set 10 minutes before dtstart.
            values.put("minutes", 10)
            values.put("method", 1)
            // If this insert fails, false is returned but the event inserted above stays in the
            // calendar.
            val uri = context.contentResolver.insert(
                    Uri.parse(CALENDAR_REMINDER_URL), values) ?: return false
            return true
        }

        // 删除所有指定title的日历提醒事件
        fun deleteSystemCalendarEvent(context: Context, title: String): Boolean {
            // No selection is passed, so every event on the device is read and titles are matched
            // across all calendars.
            val cursor = context.contentResolver.query(
                    Uri.parse(CALENDAR_EVENT_URL), null, null, null, null
            ) ?: return false
            try {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        val tempTitle = cursor.getString(cursor.getColumnIndex("title"))
                        // An empty title never matches, so nothing is deleted and the method
                        // returns true.
                        if (title.isNotEmpty() && title == tempTitle) {
                            val eventID = cursor.getLong(cursor.getColumnIndex("_id"))
                            val eventUri = ContentUris.withAppendedId(Uri.parse(CALENDAR_EVENT_URL), eventID)
                            // The loop stops at the first delete that affects no rows and returns
                            // false, with earlier matches already removed.
                            if (context.contentResolver.delete(eventUri, null, null) < 1) {
                                return false
                            }
                        }
                        cursor.moveToNext()
                    }
                }
                return true
            } catch (e: Exception) {
                // Any exception while reading columns or deleting, such as a missing column index,
                // yields false.
                return false
            } finally {
                cursor.close()
            }
        }

        // 检查当前是否存在指定title的日历提醒事件
        fun systemCalendarEventsAlreadyExist(context: Context, title: String, eventDate: Date): Boolean? {
            // The result has three states: true for a match, false for none, null for a missing
            // cursor, an unparsable date or any exception.
            val cursor = context.contentResolver.query(
                    Uri.parse(CALENDAR_EVENT_URL), null, null, null, null
            ) ?: return null
            try {
                // Formatting and reparsing with the day-only pattern drops the time of day, so a
                // date at 15:30 becomes midnight of that day.
                val todayDateStr = eventDate.toDateStr("yyyy-MM-dd")
                val todayDate = todayDateStr.toDateObj("yyyy-MM-dd") ?: return null
                val todayDateTimeStart = todayDate.time
                val todayDateTimeEnd = todayDate.tomorrow(1).time
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        val tempTitle = cursor.getString(cursor.getColumnIndex("title"))
                        // dtstart is read as a string and parsed, so a null or non-numeric value
                        // throws and the method returns null.
                        val tempStartTime = cursor.getString(cursor.getColumnIndex("dtstart")).toLong()
                        // Both bounds are inclusive and the title must be equal; the first
                        // matching row returns true.
                        if (todayDateTimeStart <= tempStartTime && todayDateTimeEnd >= tempStartTime
                                && tempTitle.compareTo(title) == 0) {
                            return true
                        }
                        cursor.moveToNext()
                    }
                }
                return false
            } catch (e: Exception) {
                return null
            } finally {
                cursor.close()
            }
        }

        // 获取日历账户 ID，若无账户存在则创建账户并返回新账户 ID
        fun getSystemCalendarAccount(context: Context): Int {
            // After a successful insert the id is read again through checkSystemCalendarAccount
            // rather than taken from the insert result, so it is whichever calendar row the
            // provider returns first.
            var id = checkSystemCalendarAccount(context)
            if (id < 0) {
                // 获取用户账户失败则尝试创建账户
                id = if (addSystemCalendarAccount(context) >= 0) {
                    checkSystemCalendarAccount(context)
                } else {
                    -1
                }
            }
            return id
        }

        /**
         * 检查是否已经添加了日历账户，如果添加了日历账户，则返回日历账户 ID
         * 没有添加日历账户则返回 -1
         */
        private fun checkSystemCalendarAccount(context: Context): Int {
            // The _id of the first returned calendar row is used, whichever account it belongs to,
            // not only the one created by addSystemCalendarAccount.
            val cursor = context.contentResolver.query(
                    Uri.parse(CALENDAR_URL), null, null, null, null
            ) ?: return -1
            var id: Int
            try {
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    id = cursor.getInt(cursor.getColumnIndex("_id"))
                    return id
                }
            } catch (e: Exception) {
                // 获取日历账户 ID 失败
                return -1
            } finally {
                cursor.close()
            }
            // An empty calendars table also gives -1.
            return -1
        }

        /**
         * 添加日历账户，账户创建成功则返回账户 ID，否则返回 -1
         * 账户参数基于日历数据库 calendars 表添加
         */
        private fun addSystemCalendarAccount(context: Context): Long {
            var result = -1L
            val defaultTimezone = TimeZone.getDefault()
            val value = ContentValues()
            value.put("name", CALENDAR_NAME)
            value.put("account_name", CALENDAR_ACCOUNT_NAME)
            value.put("account_type", CALENDAR_ACCOUNT_TYPE)
            value.put("calendar_displayName", CALENDAR_DISPLAY_NAME)
            value.put("visible", 1)
            value.put("calendar_color", Color.BLUE)
            value.put("calendar_access_level", 700)
            value.put("sync_events", 1)
            value.put("calendar_timezone", defaultTimezone.id)
            value.put("ownerAccount", CALENDAR_ACCOUNT_NAME)
            value.put("canOrganizerRespond", 0)
            var calendarUri = Uri.parse(CALENDAR_URL)
            // The sync-adapter flag together with a matching account name and type lets the
            // provider accept a new calendars row, which it restricts to sync adapters.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter("account_name", CALENDAR_ACCOUNT_NAME)
                    .appendQueryParameter("account_type", CALENDAR_ACCOUNT_TYPE)
                    .build()
            val resultUri = context.contentResolver.insert(calendarUri, value)
            // parseId reads the new row id from the last path segment of the returned URI.
            result = if (resultUri == null) -1 else ContentUris.parseId(resultUri)
            return result
        }

    }

}
