/*
 * Binds a JsonArray of product objects to recycled card rows in a RecyclerView. For each row,
 * onBindViewHolder reads fields from one JSON object and fills the card's text. It builds the rate
 * string with generateProductRateStr and then restyles it with setRateTextView. It switches
 * colours with setItemSoldOut, rebuilds the tag row and installs a click handler that opens the
 * product detail page. Because setRateTextView parses whatever tvRate already shows, it must run
 * after the rate text is set. The adapter's data is a public var, and getItemCount reads its
 * current size.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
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
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.RoundingType
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import java.math.BigDecimal

class OnlineProductItemAdapter(val context: Context, val activity: BaseActivity, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return OnlineProductItemViewHolder(LayoutInflater.from(context).inflate(R.layout.online_product_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    /**
     * Every view property is set on both branches of each condition, because holders are recycled
     * and would otherwise keep state from an earlier position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OnlineProductItemViewHolder) {
            val obj = data[position].jsonObjectValue()
            // Only the first row gets a 6dp top gap; the others restore the margin captured when
            // the holder was inflated, so a recycled first-row holder does not carry its gap
            // elsewhere.
            if (position == 0) {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = params
            } else {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = params
            }
            // attrNameInfo supplies the short labels used for the rate caption and the
            // start-amount suffix.
            val attrNameInfo = obj.jsonObjectValue("attrName")
            holder.tvRateInfo.text = attrNameInfo.stringValue("expectRateShort")
            holder.tvProductName.text = obj.stringValue("productShortName")
            holder.tvTopRightTag.text = obj.stringValue("sellingStatusDesc")
            // These rate fields must hold decimal text, since BigDecimal(String) throws
            // NumberFormatException otherwise.
            holder.tvRate.text = holder.generateProductRateStr(BigDecimal(obj.stringValue("addingRate")),
                    BigDecimal(obj.stringValue("productRate")),
                    obj.booleanValue("isGradient"),
                    obj.jsonArrayValue("gradientRate"))
            // Must follow the rate text assignment, because it splits tvRate's current text at its
            // dots and "~".
            holder.setRateTextView()
            holder.tvDeadline.text = String.format(context.getString(R.string.dayFormatStr), obj.intValue("deadline"))
            // The amount is divided by 10000 and formatted with no decimals by truncation before "
            // 万元" and the label are appended, so "50000" shows as "5 万元" plus the suffix.
            holder.tvStartAmount.text = "${NumberUtil.format(BigDecimal(obj.stringValue("startAmount")).div(BigDecimal(10000)).toPlainString(), 0, RoundingType.TRUNCATE)} 万元" + attrNameInfo.stringValue("startAmountShort")
            // A sellingStatus of 1 is treated as sold out; any other value counts as on sale.
            val isSoldOut = obj.intValue("sellingStatus") == 1
            holder.setItemSoldOut(isSoldOut)
            val tagsAsString = obj.stringValue("tags")
            val tagViews = mutableListOf<View>()
            // "tags" and "tagsType" are parallel comma lists, and each tag takes the type at its
            // own index. A missing or non-integer type falls back to 0, so tags "A,B" with
            // tagsType "2" give A type 2 and B type 0.
            if (!tagsAsString.isEmpty()) {
                val tagTypes = obj.stringValue("tagsType").split(",")
                tagsAsString.split(",").forEachIndexed { index, tag ->
                    val type = if (tagTypes.size > index) {
                        try {
                            tagTypes[index].toInt()
                        } catch (e: Exception) {
                            0
                        }
                    } else 0
                    tagViews.add(AppApplication.getInstance().createTag(context, tag, type))
                }
            }
            // Clears tags left from the row this holder showed before.
            holder.llTagsContainer.removeAllViews()
            // The fresh and transfer tags are shown even when the product is sold out, with type
            // -1 in that case. The tags from the list are only added for products still on sale,
            // after these two.
            if (obj.booleanValue("isFresh")) {
                holder.llTagsContainer.addView(AppApplication.getInstance().createTag(context, context.getString(R.string.freshTagStr), if (isSoldOut) -1 else 0))
            }
            if (obj.booleanValue("isTransfer")) {
                holder.llTagsContainer.addView(AppApplication.getInstance().createTag(context, context.getString(R.string.transferTagStr), if (isSoldOut) -1 else 1))
            }
            if (!isSoldOut) {
                tagViews.forEach { view ->
                    holder.llTagsContainer.addView(view)
                }
            }
            // Collapses the tag row when no tag was added.
            holder.llTagsContainer.visibility = if (holder.llTagsContainer.childCount > 0) View.VISIBLE else View.GONE
            // The listener captures this row's obj and is replaced on each bind, so a click always
            // uses the current item.
            holder.flItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Rapid repeat taps are ignored. The detail page opens only when name, short
                    // name and code are all non-empty; otherwise an error toast is shown.
                    if (!CommonUtil.isFastDoubleClick()) {
                        val productName = obj.stringValue("productName")
                        val productShortName = obj.stringValue("productShortName")
                        val productCode = obj.stringValue("productCode")
                        if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty()) {
                            AppApplication.getInstance().openProductDetailPage(activity, productName, productShortName, productCode)
                        } else {
                            R.string.itemArgumentsError.toast(context)
                        }
                    }
                }
            })
        }
    }

    /**
     * Inner so the holder can use the adapter's context for assets and colours.
     */
    inner class OnlineProductItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Read from the freshly inflated layout before any bind changes it, so it keeps the XML
         * default margin; it assumes cvItem sits in a LinearLayout.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val flItem: FrameLayout = itemView.findViewById(R.id.flItem)
        val tvTopRightTag: TextView = itemView.findViewById(R.id.tvTopRightTag)
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val tvRate: TextView = itemView.findViewById(R.id.tvRate)
        val tvRateInfo: TextView = itemView.findViewById(R.id.tvRateInfo)
        val tvDeadline: TextView = itemView.findViewById(R.id.tvDeadline)
        val tvStartAmount: TextView = itemView.findViewById(R.id.tvStartAmount)
        val llTagsContainer: LinearLayout = itemView.findViewById(R.id.llTagsContainer)
        private val ivBottomLine: ImageView = itemView.findViewById(R.id.ivBottomLine)

        init {
            // The rate font is loaded from assets once per created holder, not per bind.
            tvRate.typeface = Typeface.createFromAsset(context.assets, "fonts/rate.ttf")
        }

        /**
         * The base rate is productRate minus addingRate, and each bound gets " +addingRate%" only
         * when addingRate is positive. For gradient products the displayed range is the span of
         * the gradient rates, each reduced by addingRate, widened to include the base rate. For
         * example, productRate 6, addingRate 1 and gradients 4 and 5 give base 5, min 3 and max 4.
         * Since 5 exceeds 4, the result runs from 3 +1% to 5 +1%.
         */
        fun generateProductRateStr(addingRate: BigDecimal, productRate: BigDecimal, isGradient: Boolean, gradientRate: JsonArray): String {
            val floatRateMax = productRate.minus(addingRate)
            if (isGradient && gradientRate.size() > 0) {
                val gradientRateGroup = gradientRate.map {
                    BigDecimal(it.jsonObjectValue().stringValue("gradientRate"))
                }
                // The fallback to 0 would only apply to an empty list, which the size check above
                // excludes.
                val maxRate = (gradientRateGroup.max() ?: BigDecimal(0)).minus(addingRate)
                val minRate = (gradientRateGroup.min() ?: BigDecimal(0)).minus(addingRate)
                // Base rate below the gradient minimum: the range runs from the base rate to the
                // gradient maximum.
                return if (floatRateMax < minRate) {
                    "${NumberUtil.formatRate(floatRateMax.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "}${NumberUtil.formatRate(maxRate.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                } else if (floatRateMax > maxRate) {
                    "${NumberUtil.formatRate(minRate.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "}${NumberUtil.formatRate(floatRateMax.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                } else {
                    "${NumberUtil.formatRate(minRate.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "}${NumberUtil.formatRate(maxRate.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                }
            } else {
                // For non-gradient products, or an empty gradient array, a single rate is shown,
                // such as 5 +1%, or 5% when addingRate is zero or negative.
                return "${NumberUtil.formatRate(floatRateMax.toPlainString())}${if (addingRate > BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
            }
        }

        // Enlarges the integer part of each rate and shrinks the decimals, the "~" and the "+" signs
        fun setRateTextView() {
            val currentRateText = tvRate.text.trim().toString()
            if (currentRateText.isEmpty()) return
            // Text without any dot is left unstyled.
            val firstDotIndex = currentRateText.indexOf(".")
            if (firstDotIndex == -1) return
            val spannableStr = SpannableString(currentRateText)
            // Sizes are in dp, because the second AbsoluteSizeSpan argument is true. The integer
            // part before the first dot is drawn at 50.
            spannableStr.setSpan(AbsoluteSizeSpan(50, true), 0, firstDotIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val divideIndex = currentRateText.indexOf("~")
            // In the single-rate case everything from the first dot onward becomes 27, including
            // any "+" sign.
            if (divideIndex == -1) {
                spannableStr.setSpan(AbsoluteSizeSpan(27, true), firstDotIndex, currentRateText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = spannableStr
                return
            }
            // The 27 span for the first rate runs up to "~", so it also covers that rate's " +x% "
            // suffix.
            spannableStr.setSpan(AbsoluteSizeSpan(27, true), firstDotIndex, divideIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search starts at "~" so the dot found belongs to the second rate.
            val secondDotIndex = currentRateText.indexOf(".", divideIndex)
            if (secondDotIndex == -1) {
                spannableStr.setSpan(AbsoluteSizeSpan(27, true), divideIndex, currentRateText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = spannableStr
                return
            }
            // The "~" gets 19, the second rate's integer part gets 50 and everything from its dot
            // onward gets 27.
            spannableStr.setSpan(AbsoluteSizeSpan(19, true), divideIndex, divideIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStr.setSpan(AbsoluteSizeSpan(50, true), divideIndex + 1, secondDotIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStr.setSpan(AbsoluteSizeSpan(27, true), secondDotIndex, currentRateText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Only the first and last "+" are handled, which covers the at most two plus signs a
            // range string can hold. Each gets a 19 span on top of the 27 span already covering
            // it.
            val jiaFirst = currentRateText.indexOf("+")
            if (jiaFirst != -1) {
                spannableStr.setSpan(AbsoluteSizeSpan(19, true), jiaFirst, jiaFirst + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val jiaLast = currentRateText.lastIndexOf("+")
                if (jiaLast != -1 && jiaLast != jiaFirst) {
                    spannableStr.setSpan(AbsoluteSizeSpan(19, true), jiaLast, jiaLast + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            tvRate.text = spannableStr
        }

        /**
         * Colours are resolved on every call, and both branches set the same views so that a
         * recycled holder switches cleanly in either direction.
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
                tvDeadline.setTextColor(textColorNormal)
                tvStartAmount.setTextColor(textColorNormal)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_negative_product_top_right_tag)
                tvTopRightTag.setTextColor(textColorLight)
                ivBottomLine.setImageResource(R.mipmap.bottom_line_gray)
            } else {
                tvProductName.setTextColor(textColorDark)
                tvRate.setTextColor(primaryNormal)
                tvRateInfo.setTextColor(textColorNormal)
                tvDeadline.setTextColor(textColorDark)
                tvStartAmount.setTextColor(textColorDark)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_positive_product_top_right_tag)
                tvTopRightTag.setTextColor(primaryDark)
                ivBottomLine.setImageResource(R.mipmap.bottom_line)
            }
        }
    }

}
