/*
 * Shows a list of contract rows for one offline product, read straight from a Gson JsonArray,
 * where each element's "itemType" field chooses between a static head row and a contract row. The
 * value from getItemViewType picks the layout in onCreateViewHolder, but onBindViewHolder works on
 * the holder's class. Contract rows show a code and a formatted rate, alternate colours by
 * position, and pass four product fields to the owning activity when tapped.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.honor.HoldOfflineProductDetailActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * Every callback reads data by adapter position, so the element at a position sets both that row's
 * type and its bound values.
 */
class HoldOfflineProductDetailContractsAdapter constructor(
    val context: Context,
    val activity: HoldOfflineProductDetailActivity,
    var data: JsonArray
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are compared with the integer in each element's "itemType" field.
     */
    companion object {
        const val VIEW_TYPE_HEAD_ITEM = 0
        const val VIEW_TYPE_CONTRACT_ITEM = 1
    }

    /**
     * Returns the element's "itemType" as is, so 0 means a head row, 1 a contract row, and any
     * other number reaches the else branch of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (data.size() <= 0) {
            return super.getItemViewType(position)
        }
        val jsonObject = data.get(position).asJsonObject
        // Items without a readable "itemType" are treated as contract items
        var itemType = VIEW_TYPE_CONTRACT_ITEM
        // A missing key makes get return null, so asInt throws here, and so does a value that is
        // not a number; both are swallowed.
        try {
            itemType = jsonObject.get("itemType").asInt
        } catch (e: Exception) {
        }
        return itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_CONTRACT_ITEM -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.hold_offline_product_detail_contract_item, parent, false)
                holder = HoldOfflineProductDetailContractItemViewHolder(view)
            }
            VIEW_TYPE_HEAD_ITEM -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.hold_offline_product_detail_head_item, parent, false)
                holder = HoldOfflineProductDetailHeadItemViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.hold_offline_product_detail_contract_item, parent, false)
                holder = HoldOfflineProductDetailContractItemViewHolder(view)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch is on the holder's class, so binding follows the holder that onCreateViewHolder
        // built rather than the raw itemType.
        when (holder) {
            is HoldOfflineProductDetailHeadItemViewHolder -> {
            }
            is HoldOfflineProductDetailContractItemViewHolder -> {
                val dataObj = data[position].jsonObjectValue()
                holder.tvContractCode.text = dataObj.stringValue("contractCode")
                // The raw "contractRate" string is normalised by NumberUtil.formatRate and then
                // placed into the rateFormatStr template.
                holder.tvExpectRate.text =
                    String.format(
                        context.getString(R.string.rateFormatStr),
                        NumberUtil.formatRate(dataObj.stringValue("contractRate"))
                    )
                // Parity uses the adapter position, which counts head rows. With a head at 0, the
                // first contract at 1 gets the normal colours and the one at 2 gets the highlight.
                if (position % 2 == 0) {
                    holder.llContractItem.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.honorBlackLight
                        )
                    )
                    holder.vHeadIndicator.setBackgroundResource(R.drawable.bg_offline_product_detail_contract_indicator_highlight)
                } else {
                    holder.llContractItem.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.honorBlackNormal
                        )
                    )
                    holder.vHeadIndicator.setBackgroundResource(R.drawable.bg_offline_product_detail_contract_indicator_normal)
                }
                // The listener is replaced on every bind, so a recycled row always forwards the
                // fields of the element it now shows; taps that CommonUtil.isFastDoubleClick flags
                // are dropped.
                holder.llContractItem.setOnClickListener {
                    if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
                    activity.onContractItemClickHandler(
                        dataObj.stringValue("productName"),
                        dataObj.stringValue("productShortName"),
                        dataObj.stringValue("productCode"),
                        dataObj.stringValue("contractCode")
                    )
                }
            }
        }
    }

    inner class HoldOfflineProductDetailHeadItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    inner class HoldOfflineProductDetailContractItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder and reused on every rebind.
         */
        val tvContractCode: TextView = itemView.findViewById(R.id.tvContractCode)
        val tvExpectRate: TextView = itemView.findViewById(R.id.tvExpectRate)
        val llContractItem: LinearLayout = itemView.findViewById(R.id.llContractItem)
        val vHeadIndicator: View = itemView.findViewById(R.id.vHeadIndicator)
    }
}
