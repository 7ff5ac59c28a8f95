/*
 * Binds a JSON array of assets to cards that show each item's imageUrl and, when tapped, pass that
 * item's object to the hosting fragment to open its link. Only LiHomePageFragment and
 * DiscoverActivityFragment hosts react to taps; any other BaseFragment ignores them. The last card
 * gets a wider end margin. Every other card has its margin reset to the value its view holder
 * recorded when it was inflated.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.ui.fragment.discover.DiscoverActivityFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiHomePageFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

class SpecialAssetItemAdapter(val context: Context, var data: JsonArray, private val baseFrag: BaseFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.special_asset_item, parent, false)
    return SpecialAssetItemViewHolder(view)
  }

  override fun getItemCount(): Int {
    return data.size()
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val dataObj = data[position].jsonObjectValue()
    if (holder is SpecialAssetItemViewHolder) {
      // Extra end margin for the last card
      if (position == data.size()-1) {
        val lp = holder.cvItem.layoutParams as RecyclerView.LayoutParams
        // 18dp converted to pixels for the current screen density.
        lp.marginEnd = ScreenUtil.dp2px(context, 18f).toInt()
        holder.cvItem.layoutParams = lp
      } else {
        val lp = holder.cvItem.layoutParams as RecyclerView.LayoutParams
        lp.marginEnd = holder.defaultMarginEnd
        holder.cvItem.layoutParams = lp
      }

      holder.sdvAsset.setImageURI(dataObj.stringValue("imageUrl"))

      // The listener captures this bind's dataObj, and each rebind replaces it, so a recycled card
      // opens its new item.
      holder.sdvAsset.setOnClickListener { _ ->
        if (CommonUtil.isFastDoubleClick()) return@setOnClickListener

        if (baseFrag is LiHomePageFragment) baseFrag.openLinkPage(dataObj)
        else if (baseFrag is DiscoverActivityFragment) baseFrag.openLinkPage(dataObj)
      }
    }
  }

  inner class SpecialAssetItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cvItem: CardView = itemView.findViewById(R.id.cvItem)
    /**
     * Read once from the freshly inflated layout, before any bind changes it, so it keeps the
     * layout's own margin.
     */
    val defaultMarginEnd: Int = (cvItem.layoutParams as RecyclerView.LayoutParams).marginEnd
    val sdvAsset: SimpleDraweeView = itemView.findViewById(R.id.sdvAsset)
  }
}
