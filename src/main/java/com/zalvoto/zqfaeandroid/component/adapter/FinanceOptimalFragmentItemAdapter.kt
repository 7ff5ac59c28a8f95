/*
 * Shows a vertical list of product categories from a JSON array. Each row shows the category name,
 * a "see all" link and a nested list of that category's "products". Each view holder makes its own
 * OnlineProductItemAdapter and attaches it to its inner SharpRecyclerView once. After that, each
 * bind only swaps in the row's product array and refreshes it. The first row gets a 6dp top
 * margin, and every other row gets back the margin captured from the layout. Tapping "see all"
 * opens AllOptimalProductActivity with FLAG_ACTIVITY_CLEAR_TOP and ignores rapid repeat taps.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.SharpRecyclerView
import com.zalvoto.zqfaeandroid.ui.activity.finance.AllOptimalProductActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

class FinanceOptimalFragmentItemAdapter(val context: Context, var data: JsonArray, private val activity: BaseActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FinanceOptimalFragmentItemViewHolder(LayoutInflater.from(context).inflate(R.layout.finance_optimal_fragment_item, parent, false))
    }

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemData = data.get(position).jsonObjectValue()

        if (holder is FinanceOptimalFragmentItemViewHolder) {
            val params = holder.llItem.layoutParams as RecyclerView.LayoutParams
            // Holders are recycled, so a holder that once showed position 0 must get back
            // defaultTopMargin here; otherwise the 6dp margin would stay on later rows.
            params.topMargin = if (position == 0) ScreenUtil.dp2px(context, 6f).toInt() else holder.defaultTopMargin
            holder.llItem.layoutParams = params
            holder.tvInfo.text = itemData.stringValue("productTypeName")
            val someOptimalProductCount = itemData.intValue("sellProductCount")
            // A count of zero or less shows the plain label; a count of 5 is put into
            // seeAllFormatStr.
            holder.tvSeeAll.text = if (someOptimalProductCount <= 0) context.getString(R.string.seeAll) else String.format(context.getString(R.string.seeAllFormatStr), someOptimalProductCount)
            holder.dataAdapter.data = itemData.jsonArrayValue("products")
            // The nested adapter is reused across binds, so it must be told its whole data set
            // changed after the array is replaced.
            holder.dataAdapter.notifyDataSetChanged()

            // The listener is set again on each bind but does not use the position, so every row
            // opens the same screen.
            holder.tvSeeAll.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }
                val intent = Intent(context, AllOptimalProductActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(intent)
            }
        }
    }

    inner class FinanceOptimalFragmentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llItem: LinearLayout = itemView.findViewById(R.id.llItem)
        /**
         * This is read at inflation, before any bind changes it, so it keeps the layout's own
         * margin for rows other than the first.
         */
        val defaultTopMargin: Int = (llItem.layoutParams as RecyclerView.LayoutParams).topMargin
        val tvInfo: TextView = itemView.findViewById(R.id.tvInfo)
        val tvSeeAll: TextView = itemView.findViewById(R.id.tvSeeAll)
        private val rvMain: SharpRecyclerView = itemView.findViewById(R.id.rvMain)
        /**
         * The lazy adapter is first created in init below, so each holder owns exactly one nested
         * adapter.
         */
        val dataAdapter: OnlineProductItemAdapter by lazy {
            OnlineProductItemAdapter(context, activity, JsonArray())
        }

        init {
            rvMain.layoutManager = LinearLayoutManager(context)
            rvMain.adapter = dataAdapter
        }
    }
}
