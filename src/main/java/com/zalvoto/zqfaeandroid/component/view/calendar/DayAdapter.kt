/*
 * Binds one month's day cells from a JSON array, each object giving day, isBlank, isChoosed,
 * isToday, isRestDay and a contracts array. Blank cells hide their text and today indicator. Other
 * cells show the day in a rest-day or normal text color, with an outlined background when
 * contracts is non-empty and a filled background with white text when chosen. Tapping a non-blank,
 * unchosen cell reports the day, together with this adapter's atMonth and atYear, to the
 * ChooseDayListener.
 */
package com.zalvoto.zqfaeandroid.component.view.calendar

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * 日历日期的adapter
 */
class DayAdapter(
    val context: Context,
    val atYear: Int,
    val atMonth: Int,
    val listener: ChooseDayListener?,
    var data: JsonArray
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.calendar_day, parent, false)
        return DayItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DayItemViewHolder) {
            // dataObj is captured by the click lambda, so a tap reads the flags as they were at
            // bind time.
            val dataObj = data[position].jsonObjectValue()
            holder.llDay.setOnClickListener {
                // Taps on blank padding or on the day already chosen are ignored, so the listener
                // only sees real changes.
                if (!dataObj.booleanValue("isChoosed") && !dataObj.booleanValue("isBlank")) {
                    listener?.onChooseDay(dataObj.intValue("day"), atMonth, atYear)
                }
            }
            val isBlank = dataObj.booleanValue("isBlank")
            if (isBlank) {
                // INVISIBLE rather than GONE keeps the blank cell's space.
                holder.tvDay.visibility = View.INVISIBLE
                holder.vIndicator.visibility = View.INVISIBLE
            } else {
                holder.tvDay.visibility = View.VISIBLE
                holder.tvDay.text = dataObj.stringValue("day")

                val contractArr = dataObj.jsonArrayValue("contracts")
                // The background is set in both branches because a recycled holder may still carry
                // the previous cell's background.
                if (contractArr.size() <= 0) {
                    holder.tvDay.setBackgroundColor(Color.TRANSPARENT)
                }else{
                    Log.e("ZalvoTo","contract end")
                    holder.tvDay.setBackgroundResource(R.drawable.bg_calendar_day_round_rect_stroke)
                }


                holder.vIndicator.visibility =
                    if (dataObj.booleanValue("isToday")) View.VISIBLE else View.INVISIBLE
                holder.tvDay.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (dataObj.booleanValue("isRestDay")) R.color.textColorLighter else R.color.textColorDark
                    )
                )
                // This is applied last so that the chosen style overrides both the contracts
                // outline and the rest-day color.
                if (dataObj.booleanValue("isChoosed")) {
                    holder.tvDay.setBackgroundResource(R.drawable.bg_calendar_day_round_rect)
                    holder.tvDay.setTextColor(Color.WHITE)
                }
            }
        }
    }

    inner class DayItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llDay = itemView.findViewById<LinearLayout>(R.id.llDay)
        val tvDay = itemView.findViewById<TextView>(R.id.tvDay)
        val vIndicator = itemView.findViewById<View>(R.id.vIndicator)
    }
}
