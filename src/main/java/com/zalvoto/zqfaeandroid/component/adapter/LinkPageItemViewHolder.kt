package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.model.LinkPage
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr

/**
 * Row of the full lists of discover pages (activities, announcements, service centres): picture,
 * subtitle and date of one link page; a tap opens it.
 */
class LinkPageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val sdvImage: SimpleDraweeView = itemView.findViewById(R.id.sdvImage)
    private val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)
    private val tvDate: TextView = itemView.findViewById(R.id.tvDate)

    fun bind(page: JsonObject, openLinkPage: (JsonObject) -> Unit) {
        val imageUrl = page.stringValue("imageUrl")
        // When the cached data is marked invalid, the old picture is evicted so it is fetched again.
        if (!AppApplication.getInstance().getPreference().isCacheValid()) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(imageUrl))
        }
        sdvImage.setImageURI(imageUrl)
        tvInfo.text = page.stringValue("linkSubTitle").ifEmpty { page.stringValue("linkTitle") }
        // An unparsable date shows nothing rather than the raw value.
        tvDate.text = page.stringValue("createDate").toDateObj()?.toDateStr("yyyy-MM-dd") ?: ""
        itemView.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
            openLinkPage(page)
        }
    }
}

/**
 * The full lists of discover pages (activities, announcements, service centres): link page rows,
 * a tap hands the page to openLinkPage.
 */
open class LinkPageListAdapter(val context: Context, initData: JsonArray, private val openLinkPage: (JsonObject) -> Unit) :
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
        holder.bind(data[position].jsonObjectValue(), openLinkPage)
    }
}

/** The link page of a page row; its integer flags count as true only when equal to 1, as in the discover lists. */
fun JsonObject.toLinkPage() = LinkPage(intValue("type"), stringValue("typeInfo"), stringValue("showAsType"),
        intValue("needUserInfo") == 1, stringValue("imageUrl"), stringValue("linkUrl"), stringValue("linkTitle"),
        stringValue("linkSubTitle"), stringValue("description"), stringValue("subDescription"),
        intValue("canInsidePage") == 1, intValue("canShare") == 1, stringValue("thumbImageUrl"))
