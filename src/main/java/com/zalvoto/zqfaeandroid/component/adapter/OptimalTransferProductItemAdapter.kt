/*
 * Binds a JSON array of transfer listings to card rows in a RecyclerView. Each element is an
 * object whose product, transfer and extra sub-objects feed the card. onBindViewHolder fills the
 * text first, then calls the holder's setRateTextView to size parts of the rate text and
 * setItemSoldOut to recolor the card, and finally rebuilds the tag chips and the click handler.
 * Whether delegateStatus equals success decides which sub-object supplies the rate and remaining
 * days, which colors apply and which tags appear. The public mutable data array is read on every
 * bind and every count.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.fragment.finance.OptimalTransferFragment
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiHomePageFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import java.util.Date

/**
 * homeFrag and optimalFragment may be null; the adapter only passes them on to the detail-page
 * opener when a row is clicked.
 */
class OptimalTransferProductItemAdapter(
    val context: Context,
    val activity: BaseActivity,
    val homeFrag: LiHomePageFragment?,
    val optimalFragment: OptimalTransferFragment?,
    var data: JsonArray
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(com.zalvoto.zqfaeandroid.R.layout.optimal_transfer_product_item, parent, false)
        return OptimalTransferProductItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each array element is treated as an object; the product, transfer and extra lookups
        // below all read from it.
        val jsonObject = data[position].jsonObjectValue()
        if (holder is OptimalTransferProductItemViewHolder) {
            // Holders are recycled, so the margin is set on every bind: the first row gets a 6dp
            // top margin, and every other row gets back the margin its layout declared, which the
            // holder captured when it was created.
            if (position == 0) {
                val layoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = ScreenUtil.dp2px(context, 6.0f).toInt()
                holder.cvItem.layoutParams = layoutParams
            } else {
                val layoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = layoutParams
            }
            val product = jsonObject.jsonObjectValue("product")
            val transfer = jsonObject.jsonObjectValue("transfer")
            val extra = jsonObject.jsonObjectValue("extra")
            val attrName = product.jsonObjectValue("attrName")
            holder.tvRateInfo.text = attrName.stringValue("expectRateShort")
            holder.tvProductName.text = product.stringValue("productShortName")
            holder.tvContractCode.text = transfer.stringValue("contractCode")
            holder.tvTopRightTag.text = extra.stringValue("rightTagDesc")
            // This is an exact, case-sensitive match on delegateStatus; any other value, including
            // an empty one, counts as not enabled.
            val itemEnabled = transfer.stringValue("delegateStatus").compareTo("success") == 0
            // Enabled rows take the rate and remaining days from transfer, and other rows take
            // them from extra.
            if (itemEnabled) {
                holder.tvRate.text = String.format(context.getString(R.string.rateFormatStr), NumberUtil.formatRate(transfer.stringValue("leftRate")))
                holder.tvLeftDays.text = String.format(context.getString(R.string.dayFormatStr), transfer.intValue("leftDays"))
            } else {
                holder.tvRate.text = String.format(context.getString(R.string.rateFormatStr), NumberUtil.formatRate(extra.stringValue("leftRate")))
                holder.tvLeftDays.text = String.format(context.getString(R.string.dayFormatStr), extra.intValue("leftDays"))
            }
            // Must run after tvRate.text is set, because it reads that text back to place its size
            // spans.
            holder.setRateTextView()
            holder.tvTransferPrice.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transfer.stringValue("transferPrice")))
            // Receives itemEnabled, so enabled rows get the color set for a true argument.
            holder.setItemSoldOut(itemEnabled)
            // Clears tags left by an earlier binding of this recycled holder before new ones are
            // added.
            holder.llTagsContainer.removeAllViews()
            if (itemEnabled) {
                val now = Date()
                // An absent or unparsable dealDate falls back to the current moment.
                val dealDate = transfer.stringValue("dealDate").toDateObj() ?: now
                // A zero day interval selects the time-of-day pattern with style 0; any other
                // interval selects the year-month-day pattern with style -1.
                if (dealDate.dayInterval(now) == 0) {
                    holder.llTagsContainer.addView(AppApplication.getInstance().createTag(context, dealDate.toDateStr("今日 HH:mm 成交"), 0))
                } else {
                    holder.llTagsContainer.addView(AppApplication.getInstance().createTag(context, dealDate.toDateStr("yyyy-MM-dd 成交"), -1))
                }
                // A missing dealSeconds defaults to 1000000, which is above the 86400 seconds in a
                // day, so no 24-hour tag is added; a value of 3600 would add it.
                val dealSeconds = extra.int_("dealSeconds") ?: 1000000
                if (dealSeconds < 86400) {
                    holder.llTagsContainer.addView(AppApplication.getInstance().createTag(context, context.getString(R.string.transferSoldOutIn24Hours), 1))
                }
            } else {
                // Rows that are not enabled get a tag only when the product is flagged isTransfer,
                // and inside this branch the style argument is always 1.
                if (product.booleanValue("isTransfer")) {
                    holder.llTagsContainer.addView(
                        AppApplication.getInstance().createTag(
                            context,
                            context.getString(R.string.transferTagStr),
                            if (itemEnabled) -1 else 1
                        )
                    )
                }
            }
            // Hiding the container when there are no tags keeps an empty strip from taking space
            // on the card.
            holder.llTagsContainer.visibility =
                if (holder.llTagsContainer.childCount > 0) View.VISIBLE else View.GONE
            // The listener is replaced on each bind and captures this binding's objects, so a
            // recycled holder opens the row it currently shows.
            holder.flItem.setOnClickListener {
                if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
                val productNumber = product.stringValue("productShortName")
                val delegationCode = transfer.stringValue("delegationCode")
                val contractCode = transfer.stringValue("contractCode")
                // All three identifiers must be non-empty to open the detail page; otherwise a
                // toast reports the argument error.
                if (productNumber.isNotEmpty() && delegationCode.isNotEmpty() && contractCode.isNotEmpty()) {
                    AppApplication.getInstance()
                        .openTransferProductDetailPage(activity, homeFrag, optimalFragment, productNumber, delegationCode, contractCode)
                } else {
                    R.string.itemArgumentsError.toast(context)
                }
            }
        }
    }

    /**
     * Looks up the card's views once per holder and holds the styling helpers; it is an inner
     * class so it can reach the adapter's context.
     */
    inner class OptimalTransferProductItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Must come after cvItem, because property initializers run in order; it keeps the
         * layout's own top margin so bindOf rows other than the first can restore it.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val flItem: FrameLayout = itemView.findViewById(R.id.flItem)
        val tvTopRightTag: TextView = itemView.findViewById(R.id.tvTopRightTag)
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val tvContractCode: TextView = itemView.findViewById(R.id.tvContractCode)
        val tvRate: TextView = itemView.findViewById(R.id.tvRate)
        val tvRateInfo: TextView = itemView.findViewById(R.id.tvRateInfo)
        val tvLeftDays: TextView = itemView.findViewById(R.id.tvLeftDays)
        val tvTransferPrice: TextView = itemView.findViewById(R.id.tvTransferPrice)
        val llTagsContainer: LinearLayout = itemView.findViewById(R.id.llTagsContainer)
        private val ivBottomLine: ImageView = itemView.findViewById(R.id.ivBottomLine)

        init {
            // Loads the rate font from assets each time a holder is created.
            tvRate.typeface = Typeface.createFromAsset(context.assets, "fonts/rate.ttf")
        }

        /**
         * Resizes parts of the rate text with dip-based spans. For "8.5~9.2+1.0%" the first "." is
         * at 1 and "~" is at 3, so index 0 gets size 50 and indices 1–2 get 27. The next "." after
         * "~" is at 5, so the "~" gets 19, index 4 gets 50 and indices 5 to the end get 27. The
         * "+" at 7 then also gets 19.
         */
        fun setRateTextView() {
            val rate = tvRate.text.trim().toString()
            if (rate.isEmpty()) return
            var fontSize50Pos = rate.indexOf(".")
            // Text without a decimal point is left unstyled.
            if (fontSize50Pos == -1) return
            val ssb = SpannableString(rate)
            ssb.setSpan(AbsoluteSizeSpan(50, true), 0, fontSize50Pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val fontSize27Pos = rate.indexOf("~")
            // With a single value and no "~", everything from the decimal point onward is set to
            // size 27.
            if (fontSize27Pos == -1) {
                ssb.setSpan(AbsoluteSizeSpan(27, true), fontSize50Pos, rate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = ssb
                return
            }
            ssb.setSpan(AbsoluteSizeSpan(27, true), fontSize50Pos, fontSize27Pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            fontSize50Pos = rate.indexOf(".", fontSize27Pos)
            // When no decimal point follows "~", the rest of the text from "~" onward is set to
            // size 27.
            if (fontSize50Pos == -1) {
                ssb.setSpan(AbsoluteSizeSpan(27, true), fontSize27Pos, rate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = ssb
                return
            }
            ssb.setSpan(AbsoluteSizeSpan(19, true), fontSize27Pos, fontSize27Pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(AbsoluteSizeSpan(50, true), fontSize27Pos + 1, fontSize50Pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(AbsoluteSizeSpan(27, true), fontSize50Pos, rate.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A "+" is sized only on this path. At most two are marked: the first one and the last
            // one.
            val totalBenefitPos = rate.indexOf("+")
            if (totalBenefitPos != -1) {
                ssb.setSpan(AbsoluteSizeSpan(19, true), totalBenefitPos, totalBenefitPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val tbPos = rate.lastIndexOf("+")
                if (tbPos != -1 && tbPos != totalBenefitPos) {
                    ssb.setSpan(AbsoluteSizeSpan(19, true), tbPos, tbPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            tvRate.text = ssb
        }

        /**
         * Reads the colors on every call, then styles each text view, the corner tag background
         * and the bottom line image. A true argument applies the lighter colors and gray line, and
         * false applies the dark and primary colors.
         */
        fun setItemSoldOut(isSoldOut: Boolean) {
            val textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
            val textColorNormal = ContextCompat.getColor(context, R.color.textColorNormal)
            val textColorLight = ContextCompat.getColor(context, R.color.textColorLight)
            val textColorLighter = ContextCompat.getColor(context, R.color.textColorLighter)
            val primaryNormal = ContextCompat.getColor(context, R.color.primaryNormal)
            val primaryDark = ContextCompat.getColor(context, R.color.primaryDark)
            if (isSoldOut) {
                tvProductName.setTextColor(textColorNormal)
                tvRate.setTextColor(textColorLighter)
                tvRateInfo.setTextColor(textColorLight)
                tvLeftDays.setTextColor(textColorNormal)
                tvTransferPrice.setTextColor(textColorNormal)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_negative_product_top_right_tag)
                tvTopRightTag.setTextColor(textColorLight)
                ivBottomLine.setImageResource(R.mipmap.bottom_line_gray)
            } else {
                tvProductName.setTextColor(textColorDark)
                tvRate.setTextColor(primaryNormal)
                tvRateInfo.setTextColor(textColorNormal)
                tvLeftDays.setTextColor(textColorDark)
                tvTransferPrice.setTextColor(textColorDark)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_positive_product_top_right_tag)
                tvTopRightTag.setTextColor(primaryDark)
                ivBottomLine.setImageResource(R.mipmap.bottom_line)
            }
        }
    }

}
