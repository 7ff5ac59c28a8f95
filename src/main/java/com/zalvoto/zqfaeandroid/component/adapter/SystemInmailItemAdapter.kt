package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.ui.activity.inmail.SystemInmailActivity

/**
 * 系统消息列表的适配器：点击按消息的 showType 交给系统消息页打开对应的详情页
 */
class SystemInmailItemAdapter(context: Context, internal val systemInmailActivity: SystemInmailActivity, data: JsonArray) :
        InmailListAdapter(context, data, { index, mail, showType ->
            when (showType) {
                InmailItemViewHolder.SHOW_IMAGE -> systemInmailActivity.onImageItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_BUTTON -> systemInmailActivity.onButtonItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_BUY_SUCCESS -> systemInmailActivity.onBuySuccessItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_START_VALUE -> systemInmailActivity.onStartValueItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_REDEEM -> systemInmailActivity.onRedeemItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_PAY_BACK -> systemInmailActivity.onPayBackItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_TRANSFER_SOLD -> systemInmailActivity.onTransferSoldItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_TRANSFER_BUY -> systemInmailActivity.onTransferBuyItemClickHandler(index, mail)
                else -> systemInmailActivity.onTextItemClickHandler(index, mail)
            }
        })
