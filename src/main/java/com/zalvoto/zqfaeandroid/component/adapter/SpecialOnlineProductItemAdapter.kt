/*
 * Adapter that turns each JSON object in a JsonArray into a card for an online product: name, rate
 * text, term, minimum amount, a top-right status label, tags, and a tap that opens the product
 * detail page. onBindViewHolder reads the fields and fills the SpecialOnlineProductItemViewHolder.
 * The holder then builds the rate string, restyles it with size spans, and applies either sold-out
 * or on-sale colours. Holders are recycled, so each bind resets every piece of state it changes:
 * top margin, colours, tag views and the click listener.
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
import com.zalvoto.zqfaeandroid.ui.activity.mine.SpecialProductActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.RoundingType
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.toast

import java.math.BigDecimal
import java.util.ArrayList

/**
 * 特殊产品页的在线产品列表适配器
 */
class SpecialOnlineProductItemAdapter(
    val context: Context,
    val activity: SpecialProductActivity,
    var data: JsonArray
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * attachToRoot is false because RecyclerView adds the view itself. The holder built here reads
     * its default top margin from this fresh layout before any bind has changed it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.special_online_product_item, parent, false)
        return SpecialOnlineProductItemViewHolder(view)
    }

    /**
     * The count follows the current data array, so replacing data only shows up once the adapter
     * is notified of the change.
     */
    override fun getItemCount(): Int {
        return data.size()
    }

    /**
     * Items are read with jsonObjectValue and the typed getters; the same dataObj is also captured
     * by the click listener set at the end.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SpecialOnlineProductItemAdapter.SpecialOnlineProductItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()

            // Only the first card gets a 6dp top margin. Every other position restores
            // defaultTopMargin, because a recycled holder that last showed position 0 would
            // otherwise keep the 6dp margin.
            if (position == 0) {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = params
            } else {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = params
            }

            val attrNameObj = dataObj.jsonObjectValue("attrName")

            holder.tvRateInfo.text = attrNameObj.stringValue("expectRateShort")
            holder.tvProductName.text = dataObj.stringValue("productShortName")
            holder.tvTopRightTag.text = dataObj.stringValue("sellingStatusDesc")

            // addingRate and productRate must hold numeric strings, because String.toBigDecimal
            // throws NumberFormatException on empty or non-numeric text. setRateTextView must run
            // after this assignment, since it reads tvRate.text back to place its spans.
            holder.tvRate.text = holder.generateProductRateStr(
                dataObj.stringValue("addingRate").toBigDecimal(),
                dataObj.stringValue("productRate").toBigDecimal(),
                dataObj.booleanValue("isGradient"),
                dataObj.jsonArrayValue("gradientRate")
            )
            holder.setRateTextView()

            // deadline is formatted as an integer into the dayFormatStr resource pattern.
            holder.tvDeadline.text =
                context.getString(R.string.dayFormatStr).format(dataObj.intValue("deadline"))

            // startAmount is divided by 10000 so the amount is shown in 万元, formatted with 0
            // decimals and TRUNCATE. The start-amount note from attrName is then appended.
            holder.tvStartAmount.text = NumberUtil.format(
                (BigDecimal(dataObj.stringValue("startAmount")) / BigDecimal(10000)).toPlainString(),
                0,
                RoundingType.TRUNCATE
            ) + " 万元" + attrNameObj.stringValue("startAmountShort")

            // Only sellingStatus 1 counts as sold out; every other value, including a missing one
            // read as whatever intValue yields, is treated as on sale.
            val soldOut = dataObj.intValue("sellingStatus") == 1

            // This is called on every bind, in both states, so colours left over from a recycled
            // holder are overwritten.
            holder.setItemSoldOut(soldOut)

            // region 生成产品标签
            val tagViews = dataObj.stringValue("tags").let {
                // tags and tagsType are parallel comma lists. A tag with no matching or
                // non-numeric type gets type 0. For example, tags "A,B,C" with tagsType "2,x"
                // gives types 2, 0, 0.
                val tags: MutableList<View> = ArrayList()
                // This check matters because "".split(",") returns one empty element; without it
                // an empty tags field would produce one blank tag.
                if (it.isNotEmpty()) {
                    val tagsType = dataObj.stringValue("tagsType").split(",")
                    it.split(",").forEachIndexed { index, tagText ->
                        tags.add(
                            AppApplication.instance.createTag(
                                context,
                                tagText,
                                if (tagsType.size > index) tagsType[index].toIntOrNull() ?: 0 else 0
                            )
                        )
                    }
                }
                return@let tags
            }
            // endregion

            holder.llTagsContainer.removeAllViews()

            // Fixed tags go first in the container: fresh, then transfer, then the product tags.
            // When sold out, the fixed tags are created with type -1 instead of their normal types
            // 0 and 1. The container was cleared just above, so recycled rows do not pile up tags.
            if (dataObj.booleanValue("isFresh")) {
                holder.llTagsContainer.addView(
                    AppApplication.instance.createTag(
                        context,
                        context.getString(R.string.freshTagStr),
                        if (soldOut) -1 else 0
                    )
                )
            }

            if (dataObj.booleanValue("isTransfer")) {
                holder.llTagsContainer.addView(
                    AppApplication.instance.createTag(
                        context,
                        context.getString(R.string.transferTagStr),
                        if (soldOut) -1 else 1
                    )
                )
            }

            if (!soldOut) {
                // 售罄时不显示产品标签
                tagViews.forEach { holder.llTagsContainer.addView(it) }
            }

            // The container is hidden when nothing was added, for example a sold-out item that is
            // neither fresh nor transfer.
            holder.llTagsContainer.visibility =
                if (holder.llTagsContainer.childCount > 0) View.VISIBLE else View.GONE

            // Each bind replaces the listener, so a tap always uses the dataObj of the item
            // currently bound.
            holder.flItem.setOnClickListener {
                // Repeated taps within CommonUtil's double-click window are ignored, so the detail
                // page is not opened twice.
                if (CommonUtil.isFastDoubleClick()) {
                    return@setOnClickListener
                }

                val productName = dataObj.stringValue("productName")
                val productShortName = dataObj.stringValue("productShortName")
                val productCode = dataObj.stringValue("productCode")

                // All three identifiers must be non-empty to open the detail page; otherwise the
                // user only sees the itemArgumentsError toast.
                if (productName.isNotEmpty() && productShortName.isNotEmpty() && productCode.isNotEmpty()) {
                    AppApplication.instance.openProductDetailPage(
                        activity,
                        productName,
                        productShortName,
                        productCode
                    )
                } else {
                    R.string.itemArgumentsError.toast(context)
                }
            }
        }
    }

    /**
     * The holder is inner because it uses the adapter's context for colours and font assets.
     */
    inner class SpecialOnlineProductItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * This value is captured once, from the layout XML margin, and is used later to undo the
         * first-row margin.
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
            // The rate font is loaded from assets once per holder, not on every bind.
            tvRate.typeface = Typeface.createFromAsset(context.assets, "fonts/rate.ttf")
        }

        /**
         * 格式化收益率
         */
        fun generateProductRateStr(
            addingRate: BigDecimal,
            productRate: BigDecimal,
            isGradient: Boolean,
            gradientRate: JsonArray
        ): String {
            // realRate is the base rate with the added portion removed. For example, productRate 6
            // with addingRate 1 gives realRate 5.
            val realRate = productRate.subtract(addingRate)
            var rateString: String

            // The range branch runs only when the product is gradient and has at least one tier.
            // The bounds are the lowest and highest gradientRate, each minus addingRate. If
            // realRate falls outside them, it replaces the nearer bound. For example, tiers 5 and
            // 7 with addingRate 1 give bounds 4 and 6; realRate 5 lies inside, so the text reads 4
            // +1% ~ 6 +1%, with numbers passed through NumberUtil.formatRate.
            if (isGradient && gradientRate.size() > 0) {
                val maxAddingRate =
                    gradientRate.map { it.jsonObjectValue().stringValue("gradientRate").toBigDecimal() }
                        .maxOrNull() ?: BigDecimal("0")

                val maxRealRate = maxAddingRate.subtract(addingRate)

                val minAddingRate =
                    gradientRate.map { it.jsonObjectValue().stringValue("gradientRate").toBigDecimal() }
                        .minOrNull() ?: BigDecimal("0")

                val minRealRate = minAddingRate.subtract(addingRate)

                // realRate below the lowest tier becomes the lower end; the upper end stays
                // maxRealRate.
                if (realRate < minRealRate) {
                    rateString =
                        NumberUtil.formatRate(realRate.toPlainString()) + (if (addingRate > BigDecimal(
                                "0"
                            )
                        ) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%") + " ~ " + NumberUtil.formatRate(
                            maxRealRate.toPlainString()
                        ) + if (addingRate > BigDecimal("0")) " +${
                            NumberUtil.formatRate(
                                addingRate.toPlainString()
                            )
                        }%" else "%"
                } else if (realRate > maxRealRate) {
                    // realRate above the highest tier becomes the upper end; the lower end stays
                    // minRealRate.
                    rateString =
                        NumberUtil.formatRate(minRealRate.toPlainString()) + (if (addingRate > BigDecimal(
                                "0"
                            )
                        ) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%") + " ~ " + NumberUtil.formatRate(
                            realRate.toPlainString()
                        ) + if (addingRate > BigDecimal("0")) " +${
                            NumberUtil.formatRate(
                                addingRate.toPlainString()
                            )
                        }%" else "%"
                } else {
                    // realRate lies within the tier range, so the tier bounds are shown unchanged.
                    rateString =
                        NumberUtil.formatRate(minRealRate.toPlainString()) + (if (addingRate > BigDecimal(
                                "0"
                            )
                        ) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%") + " ~ " + NumberUtil.formatRate(
                            maxRealRate.toPlainString()
                        ) + if (addingRate > BigDecimal("0")) " +${
                            NumberUtil.formatRate(
                                addingRate.toPlainString()
                            )
                        }%" else "%"
                }
            } else {
                // This path covers non-gradient items and gradient items with an empty tier list.
                // The " +x%" suffix appears only when addingRate is above zero; zero or negative
                // gives a plain "%".
                rateString = NumberUtil.formatRate(realRate.toPlainString()) + (if (addingRate > BigDecimal(
                        "0"
                    )
                ) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%")
            }

            return rateString
        }

        /**
         * 设置收益率TextView
         */
        fun setRateTextView() {
            // The text is trimmed before indexes are taken, and the same trimmed string is written
            // back as the spannable.
            val rawText = tvRate.text.trim().toString()
            if (rawText.isEmpty()) {
                return
            }

            // The first dot splits the large integer part from the smaller rest. If the first
            // number has no dot, the whole text stays unstyled, even when a second number has one.
            val rateDotIndex = rawText.indexOf(".")
            if (rateDotIndex == -1) {
                return
            }

            val styledText = SpannableString(rawText)
            styledText.setSpan(
                AbsoluteSizeSpan(50, true),
                0,
                rateDotIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // A "~" marks the range form built by generateProductRateStr; without one the text is
            // a single rate.
            val connectorIndex = rawText.indexOf("~")

            if (connectorIndex == -1) {
                styledText.setSpan(
                    AbsoluteSizeSpan(27, true), rateDotIndex, rawText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                tvRate.text = styledText
                return
            } else {
                styledText.setSpan(
                    AbsoluteSizeSpan(27, true), rateDotIndex, connectorIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // The search starts at the connector, so it finds the dot of the second number only.
            val secondRateDotIndex = rawText.indexOf(".", connectorIndex)

            if (secondRateDotIndex == -1) {
                styledText.setSpan(
                    AbsoluteSizeSpan(27, true), connectorIndex, rawText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                // The connector is shrunk to 19sp. The second integer span starts right after it,
                // so it also covers the space before the digits.
                styledText.setSpan(
                    AbsoluteSizeSpan(19, true), connectorIndex, connectorIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                styledText.setSpan(
                    AbsoluteSizeSpan(50, true),
                    connectorIndex + 1,
                    secondRateDotIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                styledText.setSpan(
                    AbsoluteSizeSpan(27, true),
                    secondRateDotIndex,
                    rawText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Plus signs are shrunk only in the range form, where at most two appear, one per
                // end. In the single-rate form the "+" keeps the 27sp of the decimal span.
                val firstPlusIndex = rawText.indexOf("+")
                if (firstPlusIndex != -1) {
                    styledText.setSpan(
                        AbsoluteSizeSpan(19, true),
                        firstPlusIndex,
                        firstPlusIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    val lastPlusIndex = rawText.lastIndexOf("+")

                    // When only one "+" exists, first and last indexes match, so the second span
                    // is skipped.
                    if (lastPlusIndex != -1 && lastPlusIndex != firstPlusIndex) {
                        styledText.setSpan(
                            AbsoluteSizeSpan(19, true),
                            lastPlusIndex,
                            lastPlusIndex + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            // The span-styled text replaces the plain text set during binding.
            tvRate.text = styledText
        }

        /**
         * 设置产品售罄状态
         */
        fun setItemSoldOut(isSoldOut: Boolean) {
            // Colours are resolved on every call through ContextCompat, so they follow the current
            // resources of the adapter's context.
            val textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
            val textColorNormal = ContextCompat.getColor(context, R.color.textColorNormal)
            val textColorLight = ContextCompat.getColor(context, R.color.textColorLight)
            val textColorLighter = ContextCompat.getColor(context, R.color.textColorLighter)
            val primaryColorNormal = ContextCompat.getColor(context, R.color.primaryNormal)
            val primaryColorDark = ContextCompat.getColor(context, R.color.primaryDark)

            // Sold out greys the text, uses the negative tag background and the grey bottom line.
            // Both branches set every view touched, so switching state in either direction leaves
            // nothing behind.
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
                tvRate.setTextColor(primaryColorNormal)
                tvRateInfo.setTextColor(textColorNormal)
                tvDeadline.setTextColor(textColorDark)
                tvStartAmount.setTextColor(textColorDark)

                tvTopRightTag.setBackgroundResource(R.drawable.bg_positive_product_top_right_tag)
                tvTopRightTag.setTextColor(primaryColorDark)

                ivBottomLine.setImageResource(R.mipmap.bottom_line)
            }
        }
    }
}
