package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * Row of the in-app mail lists (system, product, exclusive): unread dot, title, date, content and,
 * for image mails, the picture.
 *
 * A mail's "showType" tells which detail page opens it; the lists dispatch on these values.
 */
class InmailItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        const val SHOW_TEXT = 0
        const val SHOW_IMAGE = 1
        const val SHOW_BUTTON = 2
        const val SHOW_BUY_SUCCESS = 3
        const val SHOW_START_VALUE = 4
        const val SHOW_REDEEM = 5
        const val SHOW_PAY_BACK = 6
        const val SHOW_TRANSFER_SOLD = 7
        const val SHOW_TRANSFER_BUY = 8
    }

    private val vUnread: View = itemView.findViewById(R.id.vUnread)
    private val tvMsgTitle: TextView = itemView.findViewById(R.id.tvMsgTitle)
    private val tvCreateDate: TextView = itemView.findViewById(R.id.tvCreateDate)
    private val tvContent: TextView = itemView.findViewById(R.id.tvContent)
    private val sdvImage: SimpleDraweeView = itemView.findViewById(R.id.sdvImage)

    fun bind(mail: JsonObject, onClick: () -> Unit) {
        vUnread.visibility = if (mail.booleanValue("isRead")) View.INVISIBLE else View.VISIBLE
        tvMsgTitle.text = mail.stringValue("title")
        tvCreateDate.text = mail.stringValue("createDate")
        tvContent.text = mail.stringValue("content")
        val imageUrl = mail.stringValue("imageUrl")
        if (mail.intValue("showType") == SHOW_IMAGE && imageUrl.isNotEmpty()) {
            sdvImage.visibility = View.VISIBLE
            sdvImage.setImageURI(Uri.parse(imageUrl), null)
        } else {
            sdvImage.visibility = View.GONE
        }
        itemView.setOnClickListener { onClick() }
    }
}

/**
 * The in-app mail lists: mail rows; a tap hands the row's position (read at click time, as rows
 * may have moved since binding), the mail and its showType to open.
 */
open class InmailListAdapter(val context: Context, var data: JsonArray, private val open: (Int, JsonObject, Int) -> Unit) :
        RecyclerView.Adapter<InmailItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InmailItemViewHolder =
            InmailItemViewHolder(LayoutInflater.from(context).inflate(R.layout.inmail_item, parent, false))

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: InmailItemViewHolder, position: Int) {
        val mail = data[position].jsonObjectValue()
        holder.bind(mail) {
            if (CommonUtil.isFastDoubleClick()) return@bind
            open(holder.adapterPosition, mail, mail.intValue("showType"))
        }
    }
}
