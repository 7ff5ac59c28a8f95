/*
 * Shows a list of product cards, one for each JSON object in data, and opens a product's detail
 * page when its card is tapped. onBindViewHolder reads one object's fields and fills the holder's
 * cached views. It builds the rate text with generateProductRateStr, and setRateTextView then
 * resizes that text, so the text must be set first. The sold-out flag, sellingStatus equal to 1,
 * drives setItemSoldOut's colours and decides which tags are shown. Because holders are recycled,
 * each bind resets the top margin, the tags and the colours.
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
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.RoundingType
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import java.math.BigDecimal

/**
 * description:专享基金页面的item
 */
class FinanceHonorFragmentItemAdapter(val context: Context, var data: JsonArray,private val activity: BaseActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating against parent with attachToRoot false gives the card its parent's layout
        // params; the RecyclerView attaches the view itself.
        val inflate = LayoutInflater.from(context).inflate(R.layout.finance_honor_fragment_item, parent,false)
        return FinanceHonorFragmentItemViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        // The count is read from data on every call, so a new data array only shows once the
        // adapter is notified.
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FinanceHonorFragmentItemViewHolder) {
            val productData = data[position].jsonObjectValue()
            val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
            // Only the first row gets a 6dp top margin. Every other row restores the margin read
            // when its holder was created, so a recycled holder that was once row 0 does not keep
            // 6dp.
            params.topMargin = if (position == 0) ScreenUtil.dp2px(context, 6f).toInt() else holder.defaultTopMargin
            holder.cvItem.layoutParams = params
            // The nested attrName object supplies the short rate note and the suffix after the
            // start amount.
            val attrName = productData.jsonObjectValue("attrName")
            //manage rate info(限5.5%)
            holder.tvRateInfo.text = attrName.stringValue("expectRateShort")
            //manage product name
            holder.tvProductName.text = productData.stringValue("productShortName")
            //manage top right
            holder.tvTopRightTag.text = productData.stringValue("sellingStatusDesc")
            //manage product rate (5.1)
            val productRate = holder.generateProductRateStr(BigDecimal(productData.stringValue("addingRate")),
                    BigDecimal(productData.stringValue("productRate")),
                    productData.booleanValue("isGradient"),
                    productData.jsonArrayValue("gradientRate"))
            holder.tvRate.text = productRate
            // This must follow the assignment above, because setRateTextView reads tvRate.text
            // back and replaces it with a spanned copy.
            holder.setRateTextView()
            //manage deadline
            holder.tvDeadline.text = String.format(context.getString(R.string.dayFormatStr), productData.intValue("deadline"))
            //manage start amount
            holder.tvStartAmount.text = "${NumberUtil.format(BigDecimal(productData.stringValue("startAmount")).div(BigDecimal(10000)).toPlainString(),0, RoundingType.TRUNCATE)} 万元${attrName.stringValue("startAmountShort")}"
            //manage sold out
            val isSoldOut = productData.intValue("sellingStatus")==1
            // The start amount above is startAmount divided by 10000, truncated to 0 decimals and
            // followed by 万元. For example, 50000 shows as 5 万元.
            holder.setItemSoldOut(isSoldOut)
            //manage tag
            val productTags = productData.stringValue("tags")
            // Tag views are created for every row, but they are attached only when the product is
            // not sold out.
            val tagViewList = ArrayList<View>()
            if (productTags.isNotEmpty()) {
                //如果tagType为空，全部显示默认的tag颜色
                val tagType = productData.stringValue("tagsType")
                // tagsType is a comma list matched to tags by index. With tags "A,B,C" and
                // tagsType "2,x", the types are 2, 0 (x fails to parse) and 0 (no entry).
                val tagTypeList = tagType.split(",")
                productTags.split(",").forEachIndexed { index, data ->
                    val realTagType = if (tagTypeList.size > index) {
                        tagTypeList[index].run {
                            try {
                                Integer.parseInt(this)
                            } catch (e: Exception) {
                                0
                            }
                        }
                    } else {
                        0
                    }
                    val tagView = AppApplication.instance.createTag(context, data, realTagType)
                    tagViewList.add(tagView)
                }
            }
            // The container is cleared first, because a recycled holder still has the previous
            // row's tags.
            holder.llTagsContainer.removeAllViews()
            //传入常用tag类型
            if (productData.booleanValue("isFresh")) {
                // The fresh and transfer tags are added before the other tags and are shown even
                // when sold out. In that case they get type -2; otherwise fresh gets 0 and
                // transfer gets 1.
                holder.llTagsContainer.addView(AppApplication.instance.createTag(context, context.getString(R.string.freshTagStr), if (isSoldOut) -2 else 0))
            }
            if (productData.booleanValue("isTransfer")) {
                holder.llTagsContainer.addView(AppApplication.instance.createTag(context, context.getString(R.string.transferTagStr), if (isSoldOut) -2 else 1))
            }
            if (!isSoldOut) {
                tagViewList.forEach { it->
                    holder.llTagsContainer.addView(it)
                }
            }
            // The container is hidden when no tag was added, so it takes no space.
            holder.llTagsContainer.visibility = if (holder.llTagsContainer.childCount <= 0) {View.GONE} else {View.VISIBLE}
            //点击查看详情
            holder.flItem.setOnClickListener {
                // A second tap that CommonUtil.isFastDoubleClick reports as too fast is ignored.
                if (CommonUtil.isFastDoubleClick()) return@setOnClickListener
                //详情
                val productName = productData.stringValue("productName")
                val productShortName = productData.stringValue("productShortName")
                val productCode = productData.stringValue("productCode")
                //跳转线下产品详情
                if (productName.isEmpty() ||
                        productShortName.isEmpty() ||
                        productCode.isEmpty()) {
                    // All three of productName, productShortName and productCode must be
                    // non-empty; otherwise a toast is shown and no page opens.
                    R.string.itemArgumentsError.toast(context)
                    return@setOnClickListener
                }
                // The page is opened from the activity passed to the adapter, not from context.
                AppApplication.instance.openOfflineProductDetailPage(activity,productName,productShortName,productCode)
            }
        }
    }


    /**
     * An inner class, so it can use the adapter's context for the font and colours.
     */
    inner class FinanceHonorFragmentItemViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * The margin is read once at creation, before any bind changes it. The cast requires
         * cvItem's parent to be a LinearLayout.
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
            // The font asset is loaded again for every holder that is created.
            tvRate.typeface = Typeface.createFromAsset(context.assets,"fonts/rate.ttf")
        }

        /**
         * baseRate is productRate minus addingRate. Each rate is formatted by
         * NumberUtil.formatRate, and a " +adding" part is added only when addingRate is above 0.
         * Without gradients the result is "base%" or "base +adding%".
         */
        fun generateProductRateStr(addingRate:BigDecimal, productRate: BigDecimal, isGradient: Boolean, gradientRate: JsonArray): String {
            val baseRate = productRate.subtract(addingRate)
            return if (!isGradient || gradientRate.size() <= 0) {
                "${NumberUtil.formatRate(baseRate.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
            } else {
                // Each gradient object's "gradientRate" is parsed, and both its maximum and its
                // minimum are reduced by addingRate. The size check above means the list is not
                // empty here.
                val rateList = gradientRate.map {
                    BigDecimal(it.jsonObjectValue().stringValue("gradientRate"))}
                val rateMax = (rateList.maxOrNull()?: BigDecimal(0)).subtract(addingRate)
                val rateMin = (rateList.minOrNull()?:BigDecimal(0)).subtract(addingRate)
                // The range is widened to include baseRate. For example, with base 5.0, gradients
                // 5.5 and 5.8 and adding 0.3, the minimum is 5.2 and the maximum 5.5. Since 5.0 is
                // below 5.2, the text runs from base to maximum: "5.0 +0.3% ~ 5.5 +0.3%" before
                // formatting.
                if (baseRate<rateMin) {
                    //            5.10%-5.40%
                    //呈递增
                    "${NumberUtil.formatRate(baseRate.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ " }${NumberUtil.formatRate(rateMax.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                } else if (baseRate>rateMax) {
                    "${NumberUtil.formatRate(rateMin.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "}${NumberUtil.formatRate(baseRate.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                } else {
                    "${NumberUtil.formatRate(rateMin.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}% ~ " else "% ~ "}${NumberUtil.formatRate(rateMax.toPlainString())}${if (addingRate>BigDecimal(0)) " +${NumberUtil.formatRate(addingRate.toPlainString())}%" else "%"}"
                }
            }
        }

        fun setRateTextView(){
            val rateStr = tvRate.text.trim().toString()
            // Sizes are in dp because AbsoluteSizeSpan is given dip=true. Text without a '.' stays
            // unstyled.
            if (rateStr.isEmpty()) return
            val decimalIndex = rateStr.indexOf(".")
            //找不到小数点
            if (decimalIndex==-1) return
            //整数部分放大50
            val rateSSB = SpannableString(rateStr)
            rateSSB.setSpan(AbsoluteSizeSpan(50,true), 0,decimalIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A '~' marks a range string from generateProductRateStr. Without one, everything
            // after the integer part is 27dp.
            val flag = rateStr.indexOf("~")
            if (flag==-1) {
                //没有锯齿,一般小数点后放大27
                rateSSB.setSpan(AbsoluteSizeSpan(27,true), decimalIndex, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = rateSSB
                return
            }
            //有锯齿,小数点放大27
            rateSSB.setSpan(AbsoluteSizeSpan(27,true), decimalIndex, flag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //拿第二个小数点
            val decimalIndexSecond = rateStr.indexOf(".",flag)
            // The second '.' is searched only from the '~' onward. If there is none, everything
            // from the '~' to the end stays 27dp.
            if (decimalIndexSecond==-1) {
                //没有第二个小数点
                rateSSB.setSpan(AbsoluteSizeSpan(27,true), flag, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvRate.text = rateSSB
                return
            }
            //有第二个小数点
            rateSSB.setSpan(AbsoluteSizeSpan(19,true), flag, flag+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            rateSSB.setSpan(AbsoluteSizeSpan(50,true), flag+1,decimalIndexSecond, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            rateSSB.setSpan(AbsoluteSizeSpan(27,true), decimalIndexSecond, rateStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //有百分号+额外比例
            val flagPlus = rateStr.indexOf("+")
            if (flagPlus!=-1) {
                rateSSB.setSpan(AbsoluteSizeSpan(19,true), flagPlus, flagPlus+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // When both halves carry addingRate, the last '+' is the second one. Comparing it
                // with the first avoids adding the same span twice.
                val flagPlusSecond= rateStr.lastIndexOf("+")
                if (flagPlusSecond!=-1 && flagPlusSecond!=flagPlus) {
                    rateSSB.setSpan(AbsoluteSizeSpan(19,true), flagPlusSecond, flagPlusSecond+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            tvRate.text = rateSSB
        }

        /**
         * Both branches set every styled view, because a recycled holder would otherwise keep the
         * previous row's sold-out or normal look. tvRateInfo's colour and the top-right background
         * are the same in both states.
         */
        fun setItemSoldOut(isSoldOut:Boolean){
            val colorConfirmFontHonor = ContextCompat.getColor(context,R.color.honorWhiteDark)
            val colorGoldenFontHonor = ContextCompat.getColor(context,R.color.honorGoldenDark)
            val colorConfirmFont = ContextCompat.getColor(context,R.color.honorWhiteNormal)
            val colorGoldenFont = ContextCompat.getColor(context,R.color.honorGoldenLight)
            val colorBlueFont = ContextCompat.getColor(context,R.color.primaryDark)
            if (isSoldOut) {
                tvProductName.setTextColor(colorConfirmFontHonor)
                tvRate.setTextColor(colorGoldenFontHonor)
                tvRateInfo.setTextColor(colorConfirmFontHonor)
                tvDeadline.setTextColor(colorConfirmFontHonor)
                tvStartAmount.setTextColor(colorConfirmFontHonor)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_honor_product_top_right_tag)
                tvTopRightTag.setTextColor(colorConfirmFont)
                ivBottomLine.setImageResource(R.mipmap.bottom_line_gray)
            } else {
                tvProductName.setTextColor(colorConfirmFont)
                tvRate.setTextColor(colorGoldenFont)
                tvRateInfo.setTextColor(colorConfirmFontHonor)
                tvDeadline.setTextColor(colorConfirmFont)
                tvStartAmount.setTextColor(colorConfirmFont)
                tvTopRightTag.setBackgroundResource(R.drawable.bg_honor_product_top_right_tag)
                tvTopRightTag.setTextColor(colorBlueFont)
                ivBottomLine.setImageResource(R.mipmap.bottom_line)
            }
        }
    }
}
