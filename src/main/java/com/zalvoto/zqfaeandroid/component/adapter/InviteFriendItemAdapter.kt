/*
 * Lists invited friends from a JsonArray, showing each friend's phone, name, registration date and
 * a colored dot, and dials the friend's phone when the row is tapped. The desensitize flag decides
 * whether phone and name are shown masked. Because the flag and data are plain vars read during
 * binding, changing either affects only rows bound afterwards.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

class InviteFriendItemAdapter(val context: Context, var desensitize: Boolean, var data: JsonArray) :
    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return InviteFriendItemViewHolder(LayoutInflater.from(context).inflate(R.layout.invite_friend_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is InviteFriendItemViewHolder) {
            val friendInfo = data[position].jsonObjectValue()
            val name = friendInfo.stringValue("name")
            // Masking applies only to the displayed text; the click handler below dials the raw
            // phone value.
            holder.tvPhone.text = if (desensitize) friendInfo.stringValue("phone").toHidePhone() else friendInfo.stringValue("phone")
            // Rows without a name hide the name view and get the lighter dot, and named rows get
            // the primary dot. Both branches set visibility and background because recycled
            // holders keep whatever the previous row left.
            if (name.isEmpty()) {
                holder.tvName.visibility = View.GONE
                holder.vDot.setBackgroundResource(R.drawable.bg_text_color_lighter_mine_circle_indicator)
            } else {
                holder.tvName.visibility = View.VISIBLE
                holder.tvName.text = if (desensitize) name.toHideName() else name
                holder.vDot.setBackgroundResource(R.drawable.bg_primary_normal_mine_circle_indicator)
            }
            holder.tvRegistDate.text = friendInfo.stringValue("createDate")
            // The listener is replaced on every bind and captures this row's friendInfo, so a
            // recycled holder never dials the previous row's number.
            holder.llFriend.setOnClickListener {
                // Taps that CommonUtil counts as a fast double click are ignored.
                if (CommonUtil.isFastDoubleClick())
                    return@setOnClickListener
                val phone = friendInfo.stringValue("phone")
                // An empty phone shows the item-arguments error toast instead of starting a call.
                if (phone.isEmpty()) {
                    R.string.itemArgumentsError.toast(context)
                    return@setOnClickListener
                }
                AppApplication.getInstance().callPhone(phone)
            }
        }
    }

    inner class InviteFriendItemViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val llFriend: LinearLayout = itemView.findViewById(R.id.llFriend)
        val vDot: View = itemView.findViewById(R.id.vDot)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvRegistDate: TextView = itemView.findViewById(R.id.tvRegistDate)
        val tvPhone: TextView = itemView.findViewById(R.id.tvPhone)
    }
}
