/*
 * Fills a tiered rate table from JSON objects whose "min", "max" and "gradientRate" values are
 * numeric strings. Each object becomes one row with an amount range and a rate. Callers set
 * totalAmount and addingRate before binding, and both start at zero. Amounts are divided by 10000
 * and formatted with no decimals. Rows alternate between two background colours.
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

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import java.math.BigDecimal
import java.math.RoundingMode

class FloatRateItemAdapter(val context: Context, var data: List<JsonObject>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A positive value splits each row's rate into a base part and this bonus.
     */
    var addingRate = BigDecimal(0)
    /**
     * This is compared with each tier's "max" to decide whether the row shows a single-bound
     * range.
     */
    var totalAmount = BigDecimal(0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FloatRateItemViewHolder(LayoutInflater.from(context).inflate(R.layout.float_rate_item, parent, false))
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FloatRateItemViewHolder) {
            val itemData = data[position]
            // If the tier's max exceeds totalAmount, only min goes into the single-bound format;
            // otherwise both bounds are shown. The division keeps the dividend's scale, so "25000"
            // becomes 2.5, which rounds half-even to 2, and "500000" becomes 50. A non-numeric
            // string throws NumberFormatException.
            val rangeText = if (BigDecimal(itemData.stringValue("max")) > totalAmount) {
                val number = BigDecimal(itemData.stringValue("min")).divide(BigDecimal(10000), RoundingMode.HALF_EVEN)
                String.format(context.getString(R.string.largestFloatRegionFormatStr), NumberUtil.format(number.toPlainString(), 0))
            } else {
                val numberMin = BigDecimal(itemData.stringValue("min")).divide(BigDecimal(10000), RoundingMode.HALF_EVEN)
                val numberMax = BigDecimal(itemData.stringValue("max")).divide(BigDecimal(10000), RoundingMode.HALF_EVEN)
                String.format(context.getString(R.string.normalFloatRegionFormatStr), NumberUtil.format(numberMin.toPlainString(), 0), NumberUtil.format(numberMax.toPlainString(), 0))
            }
            holder.tvRange.text = rangeText
            // With gradientRate "8.5" and addingRate 1, the row shows the formatted 7.5, then "
            // +", the formatted 1 and "%".
            val rateText = if (addingRate > BigDecimal(0)) {
                "${NumberUtil.formatRate((BigDecimal(itemData.stringValue("gradientRate"))-addingRate).toPlainString())} +${NumberUtil.formatRate(addingRate.toPlainString())}%"
            } else {
                NumberUtil.formatRate(itemData.stringValue("gradientRate")) + "%"
            }
            holder.tvRate.text = rateText
            // Even positions use backgroundNormal and odd positions use backgroundNormalForList,
            // giving striped rows.
            holder.llRateItem.setBackgroundColor(ContextCompat.getColor(context, if (position % 2 == 0) R.color.backgroundNormal else R.color.backgroundNormalForList))
        }
    }

    inner class FloatRateItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llRateItem: LinearLayout = itemView.findViewById(R.id.llRateItem)
        val tvRange: TextView = itemView.findViewById(R.id.tvRange)
        val tvRate: TextView = itemView.findViewById(R.id.tvRate)
    }
}
