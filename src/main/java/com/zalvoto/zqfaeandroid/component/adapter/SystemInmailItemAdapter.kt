package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.inmail.SystemInmailActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

/**
 * 系统消息列表的适配器：点击按消息的 showType 交给系统消息页打开对应的详情页
 */
class SystemInmailItemAdapter(val context: Context, internal val systemInmailActivity: SystemInmailActivity, var data: JsonArray) :
        RecyclerView.Adapter<InmailItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InmailItemViewHolder =
            InmailItemViewHolder(LayoutInflater.from(context).inflate(R.layout.inmail_item, parent, false))

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: InmailItemViewHolder, position: Int) {
        val mail = data[position].jsonObjectValue()
        holder.bind(mail) {
            if (CommonUtil.isFastDoubleClick()) return@bind
            // The position is read at click time, as rows may have moved since binding.
            val index = holder.adapterPosition
            when (mail.intValue("showType")) {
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
        }
    }
}
