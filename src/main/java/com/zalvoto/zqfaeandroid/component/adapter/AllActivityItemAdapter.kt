package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllActivity

/**
 * 全部活动列表的适配器：每项是一个链接页，点击打开它
 */
class AllActivityItemAdapter(context: Context, initData: JsonArray, internal val allActivity: AllActivity) :
        LinkPageListAdapter(context, initData, { allActivity.openLinkPage(it) })
