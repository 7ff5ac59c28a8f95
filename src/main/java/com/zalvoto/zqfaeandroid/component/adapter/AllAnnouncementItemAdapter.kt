package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.ui.activity.discover.AllAnnouncementActivity
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue

/**
 * 全部公告列表的适配器：每项是一个链接页，点击打开它
 */
class AllAnnouncementItemAdapter(val context: Context, initData: JsonArray, internal val allAnnouncementActivity: AllAnnouncementActivity) :
        RecyclerView.Adapter<LinkPageItemViewHolder>() {

    // The array object stays the same; setData replaces its contents.
    val data = JsonArray().apply { addAll(initData) }

    fun setData(newData: JsonArray) {
        val items = newData.toList()
        while (data.size() > 0) data.remove(data.size() - 1)
        items.forEach { data.add(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkPageItemViewHolder =
            LinkPageItemViewHolder(LayoutInflater.from(context).inflate(R.layout.link_page_item, parent, false))

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: LinkPageItemViewHolder, position: Int) {
        holder.bind(data[position].jsonObjectValue()) { AppApplication.instance.openLinkPage(allAnnouncementActivity, it.toLinkPage()) }
    }
}

// Integer flags of the item count as true only when equal to 1, as in the other discover lists.
private fun JsonObject.toLinkPage() = LinkPage(intValue("type"), stringValue("typeInfo"), stringValue("showAsType"),
        intValue("needUserInfo") == 1, stringValue("imageUrl"), stringValue("linkUrl"), stringValue("linkTitle"),
        stringValue("linkSubTitle"), stringValue("description"), stringValue("subDescription"),
        intValue("canInsidePage") == 1, intValue("canShare") == 1, stringValue("thumbImageUrl"))
