package com.zalvoto.zqfaeandroid.component.adapter

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.util.CommonUtil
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
