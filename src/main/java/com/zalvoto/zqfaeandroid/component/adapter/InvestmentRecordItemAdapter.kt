/*
 * Shows a JsonArray of investment records as a RecyclerView list of cards, each with the
 * investor's avatar, sex icon, masked account, delegate date and amount. onCreateViewHolder
 * inflates the card and the holder caches its views plus the layout's own top margin, and
 * onBindViewHolder fills those views from the record and its nested "user" object. The data field
 * is read on every count and bind call, so replacing it shows up only once the RecyclerView is
 * told to rebind.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toHideMemberAccount

class InvestmentRecordItemAdapter(val context: Context, var data: JsonArray) :
    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return InvestmentRecordItemViewHolder(LayoutInflater.from(context).inflate(R.layout.investment_record_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is InvestmentRecordItemViewHolder) {
            // getItemCount returns data.size(), so position is always a valid index here.
            val investmentRecordItemObject = data[position].jsonObjectValue()
            val user = investmentRecordItemObject.jsonObjectValue("user")
            // Holders are recycled, so both branches must set the margin: without the else branch
            // a holder first bound at row 0 would keep the extra 15dp gap when reused lower down.
            if (position == 0) {
                // The first card gets 15dp of top space, converted to pixels for this screen and
                // truncated to an Int.
                val topMargin = ScreenUtil.dp2px(context, 15f).toInt()
                val layoutParams: LinearLayout.LayoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = topMargin
                holder.cvItem.layoutParams = layoutParams
            } else {
                val layoutParams: LinearLayout.LayoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = layoutParams
            }
            // A "sex" value equal to "F" in any letter case picks the female placeholder, and
            // every other value, including an empty one, picks the male one.
            val defaultHead = if (user.stringValue("sex").compareTo("F", ignoreCase = true) == 0) R.mipmap.woman_head_default else R.mipmap.man_head_default
            // The remote avatar loads only when hasHeadImage is exactly 1 and showHeadImage is
            // true; otherwise the placeholder resource is shown.
            if (1 == user.intValue("hasHeadImage") && user.booleanValue("showHeadImage")) {
                val uri = Uri.parse("https://uc.example/app/heads/" + user.stringValue("account") + ".jpg")
                // When the app preference reports the cache as invalid, this URI is evicted so an
                // earlier downloaded avatar is not reused.
                if (!AppApplication.getInstance().preference.isCacheValid())
                    Fresco.getImagePipeline().evictFromCache(uri)
                // FULL_FETCH lets the request go to the network, progressive rendering is off, and
                // the image is shown without EXIF rotation.
                val request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .setProgressiveRenderingEnabled(false)
                    .setRotationOptions(RotationOptions.disableRotation())
                    .build()
                Fresco.getImagePipeline().fetchDecodedImage(request, null).close()
                val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request).setOldController(holder.sdvHead.controller).build()
                holder.sdvHead.controller = controller
            } else {
                holder.sdvHead.setActualImageResource(defaultHead)
            }
            // The sex icon is hidden for an empty value; otherwise "F" in any case shows the
            // female icon and anything else shows the male icon.
            holder.itvSex.visibility = if (user.stringValue("sex").isEmpty()) View.GONE else View.VISIBLE
            holder.itvSex.text = if (user.stringValue("sex").compareTo("F", ignoreCase = true) == 0) context.getString(R.string.iconSexWoman) else context.getString(R.string.iconSexMan)
            holder.tvName.text = investmentRecordItemObject.stringValue("hsMemberAccount").toHideMemberAccount()
            holder.tvDate.text = investmentRecordItemObject.stringValue("delegateDate")
            // The amount string is formatted by NumberUtil and followed by the yuan unit.
            holder.tvAmount.text = "${NumberUtil.format(investmentRecordItemObject.stringValue("delegateAmount"))} 元"
        }
    }

    inner class InvestmentRecordItemViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Read once when the holder is created, before any bind changes it, so it keeps the
         * layout's original margin for restoring; the cast assumes the card's parent is a
         * LinearLayout.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val sdvHead: SimpleDraweeView = itemView.findViewById(R.id.sdvHead)
        val itvSex: IconTextView = itemView.findViewById(R.id.itvSex)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    }
}
