/*
 * Lists held offline products as cards, one per element of a Gson JsonArray, with a single row
 * type. Each bind sets the card's top margin by position, fills four caption labels from the
 * element's "attrName" sub-object, and fills the matching values from the element's own fields,
 * formatted by NumberUtil and string templates. Tapping "see detail" passes the product's short
 * name, name and code to the owning fragment.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.ui.fragment.honor.HoldOfflineProductFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * The data array is read by position on every bind, so its order is the order of the cards.
 */
class HoldOfflineProductItemAdapter constructor(
    val context: Context,
    val fragment: HoldOfflineProductFragment,
    var data: JsonArray
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is ignored because every element uses the same card layout.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.hold_offline_product_item, parent, false)
        return HoldOfflineProductItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HoldOfflineProductItemViewHolder -> {
                val dataObj = data[position].jsonObjectValue()
                // Holders are recycled, so every bind has to set the margin. Otherwise a holder
                // first used for row 0 would keep its 6dp margin at other positions, or lose it
                // when reused at row 0.
                if (position == 0) {
                    (holder.cvItem.layoutParams as LinearLayout.LayoutParams).apply {
                        topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                        holder.cvItem.layoutParams = this
                    }
                } else {
                    (holder.cvItem.layoutParams as LinearLayout.LayoutParams).apply {
                        // Restores the margin the layout file gave, saved when the holder was
                        // built.
                        topMargin = holder.defaultTopMargin
                        holder.cvItem.layoutParams = this
                    }
                }
                // "attrName" holds the caption text for each figure, while the figures come from
                // the element's top-level fields.
                var attrObj = dataObj.jsonObjectValue("attrName")
                holder.apply {
                    tvContractAmountInfo.text = attrObj.stringValue("contractAmount")
                    tvHoldAmountInfo.text = attrObj.stringValue("holdAmount")
                    tvLeftDaysInfo.text = attrObj.stringValue("leftPeriod")
                    tvExpectIncomeInfo.text = attrObj.stringValue("expectIncome")
                    tvProductName.text = dataObj.stringValue("productShortName")
                    // Each amount string goes through NumberUtil.format and is then placed into
                    // the moneyFormatStr template.
                    tvContractAmount.text =
                        String.format(
                            context.getString(R.string.moneyFormatStr),
                            NumberUtil.format(dataObj.stringValue("totalContractTradeAmount"))
                        )
                    // This figure comes from "totalContractTradeNum" but still uses the money
                    // template.
                    tvHoldAmount.text = String.format(
                        context.getString(R.string.moneyFormatStr),
                        NumberUtil.format(dataObj.stringValue("totalContractTradeNum"))
                    )
                    // "leftDay" is read as an integer and passed straight to the dayFormatStr
                    // template.
                    tvLeftDays.text =
                        String.format(context.getString(R.string.dayFormatStr), dataObj.intValue("leftDay"))
                    tvExpectIncome.text = String.format(
                        context.getString(R.string.moneyFormatStr),
                        NumberUtil.format(dataObj.stringValue("expectIncome"))
                    )
                    // Captures the current dataObj, so after recycling a tap forwards the fields
                    // of the element now shown, in the order short name, name, code.
                    tvSeeDetail.setOnClickListener {
                        fragment.onSeeDetailClickHandler(
                            dataObj.stringValue("productShortName"),
                            dataObj.stringValue("productName"),
                            dataObj.stringValue("productCode")
                        )
                    }
                }
            }
        }
    }

    inner class HoldOfflineProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Read right after inflation, before any bind changes it, so it holds the top margin from
         * the layout file.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val vDot: View = itemView.findViewById(R.id.vDot)
        val tvContractAmountInfo: TextView = itemView.findViewById(R.id.tvContractAmountInfo)
        val tvContractAmount: TextView = itemView.findViewById(R.id.tvContractAmount)
        val tvHoldAmountInfo: TextView = itemView.findViewById(R.id.tvHoldAmountInfo)
        val tvHoldAmount: TextView = itemView.findViewById(R.id.tvHoldAmount)
        val tvLeftDaysInfo: TextView = itemView.findViewById(R.id.tvLeftDaysInfo)
        val tvLeftDays: TextView = itemView.findViewById(R.id.tvLeftDays)
        val tvExpectIncomeInfo: TextView = itemView.findViewById(R.id.tvExpectIncomeInfo)
        val tvExpectIncome: TextView = itemView.findViewById(R.id.tvExpectIncome)
        val tvSeeDetail: TextView = itemView.findViewById(R.id.tvSeeDetail)
    }
}
