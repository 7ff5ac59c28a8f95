package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.ui.activity.inmail.ProductInmailActivity

/**
 * 新产品消息列表的适配器：图文、功能按钮消息打开各自的详情页，其余按文字消息打开
 */
class ProductInmailItemAdapter(context: Context, internal val productInmailActivity: ProductInmailActivity, data: JsonArray) :
        InmailListAdapter(context, data, { index, mail, showType ->
            when (showType) {
                InmailItemViewHolder.SHOW_IMAGE -> productInmailActivity.onImageItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_BUTTON -> productInmailActivity.onButtonItemClickHandler(index, mail)
                else -> productInmailActivity.onTextItemClickHandler(index, mail)
            }
        })
