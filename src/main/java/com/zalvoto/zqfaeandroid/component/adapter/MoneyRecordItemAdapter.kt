/*
 * Binds each element of a JSON array of money records to one money_record_item row.
 * onCreateViewHolder inflates the row and the holder finds its four views once. onBindViewHolder
 * reads type, time and money from the element at that position and fills the row. The item count
 * comes from data.size(), so a new data array only shows after the usual RecyclerView notify call.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * 交易记录ListItem适配器
 */
class MoneyRecordItemAdapter(
    val context: Context,
    var data: JsonArray
) : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

    // 小圆点颜色，采用懒加载模式
    private val dotColors: IntArray by lazy {
        // Built on first access, so the seven colors are read from the context once per adapter.
        // The indexes 0 to 6 used in onBindViewHolder must stay within these entries.
        intArrayOf(
            ContextCompat.getColor(context, R.color.dotColor0),
            ContextCompat.getColor(context, R.color.dotColor1),
            ContextCompat.getColor(context, R.color.dotColor2),
            ContextCompat.getColor(context, R.color.dotColor3),
            ContextCompat.getColor(context, R.color.dotColor4),
            ContextCompat.getColor(context, R.color.dotColor5),
            ContextCompat.getColor(context, R.color.dotColor6)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false gives the row the parent's layout params, while
        // RecyclerView attaches the row itself.
        val view  = LayoutInflater.from(context).inflate(R.layout.money_record_item, parent,false)
        return MoneyRecordItemViewHolder(view)
    }

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates this holder type, so the check always passes here.
        if (holder is MoneyRecordItemViewHolder) {
            val itemData = data[position].jsonObjectValue()
            // type sets both the label and the dot color below. Any string not matched there falls
            // back to textColorLighter. Every branch sets a color, so a recycled row never keeps
            // an old one.
            val type = itemData.stringValue("type")
            // The time text is parsed with yyyyMMdd and rewritten as yyyy-MM-dd. If parsing gives
            // null, the cell is set to an empty string and does not keep a recycled row's text.
            holder.tvTradeDate.text = (itemData.stringValue("time").toDateObj("yyyyMMdd")?.toDateStr("yyyy-MM-dd")) ?: ""
            holder.tvTradeType.text = type
            // The raw money string is put into the moneyFormatStr resource pattern without number
            // formatting.
            holder.tvTradeAmount.text = context.getString(R.string.moneyFormatStr).format(itemData.stringValue("money"))
            // 小圆点按照不同的类型显示不同颜色
            holder.itvItemDot.setTextColor(when(type) {
                "充值" -> dotColors[2]
                "提现" -> dotColors[3]
                "交易入金" -> dotColors[0]
                "交易出金" -> dotColors[1]
                "冻结" -> dotColors[4]
                "解冻" -> dotColors[5]
                "支付手续费" -> dotColors[6]
                else -> ContextCompat.getColor(context, R.color.textColorLighter)
            })
        }
    }

    // 自定义ViewHolder类，方便绑定控件
    inner class MoneyRecordItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, so binding does no repeated findViewById.
         */
        val itvItemDot: IconTextView = itemView.findViewById(R.id.itvItemDot)
        val tvTradeType: TextView = itemView.findViewById(R.id.tvTradeType)
        val tvTradeDate: TextView = itemView.findViewById(R.id.tvTradeDate)
        val tvTradeAmount: TextView = itemView.findViewById(R.id.tvTradeAmount)
    }
}
