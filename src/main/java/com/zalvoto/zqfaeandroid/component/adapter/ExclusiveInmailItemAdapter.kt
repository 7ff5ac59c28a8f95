/*
 * Feeds the exclusive benefits mail list through the shared mail list adapter. Each tapped mail
 * goes to the ExclusiveInmailActivity handler that matches its showType, together with the row
 * position read at click time.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.ui.activity.inmail.ExclusiveInmailActivity

/**
 * 专属福利消息列表的适配器：图文、功能按钮消息打开各自的详情页，其余按文字消息打开
 */
class ExclusiveInmailItemAdapter(context: Context, internal val exclusiveInmailActivity: ExclusiveInmailActivity, data: JsonArray) :
        InmailListAdapter(context, data, { index, mail, showType ->
            when (showType) {
                InmailItemViewHolder.SHOW_IMAGE -> exclusiveInmailActivity.onImageItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_BUTTON -> exclusiveInmailActivity.onButtonItemClickHandler(index, mail)
                else -> exclusiveInmailActivity.onTextItemClickHandler(index, mail)
            }
        })
