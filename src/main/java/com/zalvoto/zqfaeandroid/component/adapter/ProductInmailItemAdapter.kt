package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.inmail.ProductInmailActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

/**
 * 新产品消息列表的适配器：图文、功能按钮消息打开各自的详情页，其余按文字消息打开
 */
class ProductInmailItemAdapter(val context: Context, internal val productInmailActivity: ProductInmailActivity, var data: JsonArray) :
        RecyclerView.Adapter<InmailItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InmailItemViewHolder =
            InmailItemViewHolder(LayoutInflater.from(context).inflate(R.layout.inmail_item, parent, false))

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: InmailItemViewHolder, position: Int) {
        val mail = data[position].jsonObjectValue()
        holder.bind(mail) {
            if (CommonUtil.isFastDoubleClick()) return@bind
            val index = holder.adapterPosition
            when (mail.intValue("showType")) {
                InmailItemViewHolder.SHOW_IMAGE -> productInmailActivity.onImageItemClickHandler(index, mail)
                InmailItemViewHolder.SHOW_BUTTON -> productInmailActivity.onButtonItemClickHandler(index, mail)
                else -> productInmailActivity.onTextItemClickHandler(index, mail)
            }
        }
    }
}
