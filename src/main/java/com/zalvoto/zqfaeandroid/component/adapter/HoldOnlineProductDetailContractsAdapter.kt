/*
 * Binds a JSON array of rows into a list with two row kinds: head rows and contract rows. Each
 * row's kind comes from its "itemType" number, and onCreateViewHolder then inflates the matching
 * layout. Contract rows show the contract code and a formatted rate, with a striped background
 * based on position. Tapping a contract row passes its product and contract identifiers to the
 * owning activity, which handles navigation.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductDetailActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * Every element of data is read as a JSON object. The activity is kept only to receive contract
 * row taps.
 */
class HoldOnlineProductDetailContractsAdapter(val context: Context, val activity: HoldOnlineProductDetailActivity,
                                              var data: JsonArray): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These values match the numbers the server puts in each row's "itemType" field.
     */
    companion object {
        const val VIEW_TYPE_HEAD_ITEM = 0
        const val VIEW_TYPE_CONTRACT_ITEM = 1
    }
    /**
     * Only viewType 0 picks the head layout. Any other number, for example 1 or 5, gets the
     * contract layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holdOnlineProductDetailContractItemViewHolder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_HEAD_ITEM) {
            holdOnlineProductDetailContractItemViewHolder = HoldOnlineProductDetailHeadItemViewHolder(LayoutInflater.from(context).inflate(R.layout.hold_online_product_detail_head_item, parent, false))

        }else {
            holdOnlineProductDetailContractItemViewHolder = HoldOnlineProductDetailContractItemViewHolder(LayoutInflater.from(context).inflate(R.layout.hold_online_product_detail_contract_item, parent, false))
        }
        return holdOnlineProductDetailContractItemViewHolder
    }

    override fun getItemCount(): Int = data.size()

    /**
     * Head rows have no bound fields, so only contract holders are filled here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HoldOnlineProductDetailContractItemViewHolder) {
           val dataObj = data[position].jsonObjectValue()
            holder.tvContractCode.text = dataObj.stringValue("contractCode")
            holder.tvExpectRate.text = String.format(context.getString(R.string.rateFormatStr), NumberUtil.formatRate(dataObj.stringValue("contractRate")))
            // Parity uses the adapter position, which also counts head rows. With a head at
            // position 0, contracts at positions 1, 2 and 3 come out light, white and light.
            if ((position % 2) == 0) {
                holder.llContractItem.setBackgroundColor(Color.WHITE)
                holder.vHeadIndicator.setBackgroundResource(R.drawable.bg_product_detail_contract_indicator_highlight)
            }else {
                holder.llContractItem.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundLight))
                holder.vHeadIndicator.setBackgroundResource(R.drawable.bg_product_detail_contract_indicator_normal)
            }
            // The listener is set again on every bind so that it captures this row's dataObj. A
            // recycled holder then reports the row it now shows.
            holder.llContractItem.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    if (CommonUtil.isFastDoubleClick()) {
                        return
                    }

                    activity.onContractItemClickHandler(dataObj.stringValue("productName"),
                        dataObj.stringValue("productShortName"),
                        dataObj.stringValue("productCode"),
                        dataObj.stringValue("contractCode"))
                }
            })
        }
    }

    /**
     * Rows without a usable "itemType" default to the contract view type.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = VIEW_TYPE_CONTRACT_ITEM
        if (data.size() <= 0) {
            return super.getItemViewType(position)
        }
        val item = data[position].asJsonObject
        // A missing key makes item["itemType"] null, and a non-numeric value fails in asInt. Both
        // throw here and leave the contract type in place.
        try {
            viewType = item["itemType"].asInt
        }catch (e: Exception){}
        return viewType
    }

    inner class HoldOnlineProductDetailHeadItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }
    inner class HoldOnlineProductDetailContractItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val llContractItem: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llContractItem)
        val tvContractCode: TextView = itemView.findViewById<TextView>(R.id.tvContractCode)
        val tvExpectRate: TextView = itemView.findViewById<TextView>(R.id.tvExpectRate)
        val vHeadIndicator: View = itemView.findViewById<View>(R.id.vHeadIndicator)
    }
}
