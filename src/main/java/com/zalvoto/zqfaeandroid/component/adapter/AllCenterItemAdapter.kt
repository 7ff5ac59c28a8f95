package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllCentersIntroduceActivity

/**
 * 全部服务中心列表的适配器：每项是一个链接页，点击打开它
 */
class AllCenterItemAdapter(context: Context, initData: JsonArray, internal val allCentersActivity: AllCentersIntroduceActivity) :
        LinkPageListAdapter(context, initData, { allCentersActivity.openLinkPage(it) })
