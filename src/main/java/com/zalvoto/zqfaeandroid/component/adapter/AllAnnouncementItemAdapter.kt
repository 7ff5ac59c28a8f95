package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllAnnouncementActivity

/**
 * 全部公告列表的适配器：每项是一个链接页，点击打开它
 */
class AllAnnouncementItemAdapter(context: Context, initData: JsonArray, internal val allAnnouncementActivity: AllAnnouncementActivity) :
        LinkPageListAdapter(context, initData, { AppApplication.instance.openLinkPage(allAnnouncementActivity, it.toLinkPage()) })
