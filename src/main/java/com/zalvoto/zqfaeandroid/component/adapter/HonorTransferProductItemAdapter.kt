/*
 * Binds a JSON array of transfer listings into card rows that show product name, contract code,
 * rate, remaining days, transfer price and status tags. onBindViewHolder reads each element's
 * "product", "transfer" and "extra" objects and fills the holder's views. It then asks the holder
 * to restyle the rate text and recolour the card. Any "delegateStatus" other than "delegating" is
 * treated as sold out, which picks the price source, the colours and the tags. Tapping a card
 * opens the detail page with three codes taken from that element.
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
import com.zalvoto.zqfaeandroid.ui.fragment.finance.HonorTransferFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.dayInterval
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

import java.util.Date

/**
 * The adapter reads data on every getItemCount and bind call, so a reassigned array only appears
 * on screen when the RecyclerView next asks for counts or binds.
 */
class HonorTransferProductItemAdapter(
    val context: Context,
    var data: JsonArray,
    private val curActivity: BaseActivity,
    private val honorFragment: HonorTransferFragment
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(context).inflate(R.layout.honor_transfer_product_item, parent, false)

        // Every position uses this one holder type, so the type check in onBindViewHolder always
        // passes for holders created here.
        return HonorTransferProductItemViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size()
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Fetched before the holder type check; each field below is read from this element's
        // nested objects.
        val curObj = data[position].jsonObjectValue()

        if (holder is HonorTransferProductItemViewHolder) {

            // Only the first row gets a 6dp top margin. Other rows put back the margin the layout
            // had when the holder was built, because a recycled holder may still carry the first
            // row's margin.
            if (position == 0) {
                // The cast requires the card's parent in the item layout to be a LinearLayout; any
                // other parent throws ClassCastException here.
                val layoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = layoutParams
            } else {
                val layoutParams = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = layoutParams
            }

            val productObj = curObj.jsonObjectValue("product")
            val transferObj = curObj.jsonObjectValue("transfer")
            val extraInfo = curObj.jsonObjectValue("extra")
            val attrName = productObj.jsonObjectValue("attrName")

            holder.tvRateInfo.text = attrName.stringValue("expectRateShort")
            holder.tvProductName.text = productObj.stringValue("productShortName")
            holder.tvContractCode.text = transferObj.stringValue("contractCode")
            holder.tvTopRightTag.text = extraInfo.stringValue("rightTagDesc")

            // The rate text must be set before setRateTextView runs further down, since that
            // method reads tvRate.text and rebuilds it with size spans.
            holder.tvRate.text = String.format(context.getString(R.string.rateFormatStr), NumberUtil.formatRate(extraInfo.stringValue("leftRate")))
            holder.tvLeftDays.text = String.format(context.getString(R.string.dayFormatStr), extraInfo.intValue("leftDays"))

            // Any status that is not exactly "delegating" (an empty string too) counts as sold
            // out; compareTo != 0 is plain string inequality.
            val isTransferPriceEqualSoldPrice = (transferObj.stringValue("delegateStatus")).compareTo("delegating") != 0
            if (isTransferPriceEqualSoldPrice) {
                // Sold-out rows show the price from the "transfer" object, while rows still
                // delegating take it from "extra".
                holder.tvTransferPrice.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(transferObj.stringValue("transferPrice")))
            } else {
                holder.tvTransferPrice.text = String.format(context.getString(R.string.moneyFormatStr), NumberUtil.format(extraInfo.stringValue("transferPrice")))
            }

            //处理利率特殊显示的问题
            holder.setRateTextView()

            //设置item的交易状态对应的样式
            holder.setItemSoldOut(isTransferPriceEqualSoldPrice)

            //处理tag
            holder.llTagsContainer.removeAllViews()
            // The tag container was emptied just above because recycled holders keep the tags of
            // their previous row.
            if (isTransferPriceEqualSoldPrice) {
                // nowDate is the fallback when "dealDate" does not parse, so such a row always
                // lands in the "today" branch below.
                val nowDate = Date()
                //售空的时间
                val soldOutDate = transferObj.stringValue("dealDate").toDateObj()?: nowDate
                // A zero day interval gives the time-of-day tag with style 0; any other interval
                // gives the full-date tag with style -1.
                if (soldOutDate.dayInterval(nowDate) == 0) {
                    //今天售空，显示今日 HH:mm 被申请
                    val tag = AppApplication.getInstance().createTag(context, soldOutDate.toDateStr("今日 HH:mm 被申请"), 0)
                    holder.llTagsContainer.addView(tag)
                } else {
                    //非今天售空
                    val tag = AppApplication.getInstance().createTag(context, soldOutDate.toDateStr("yyyy-MM-dd 被申请"), -1)
                    holder.llTagsContainer.addView(tag)
                }

                //售空生效时间
                val soldOutTakeEffectTime = extraInfo.int_("dealSeconds")?: 1000000
                // 86400 is the number of seconds in a day. A missing "dealSeconds" falls back to
                // 1000000, which is above that, so no 24-hour tag appears; a value of 3600 would
                // add it.
                if (soldOutTakeEffectTime < 86400) {
                    val soldInTakeEffect = AppApplication.getInstance().createTag(context, context.getString(R.string.appointSoldOutIn24Hours), 1)
                    holder.llTagsContainer.addView(soldInTakeEffect)
                }
            } else {
                //还在转让中
                if (productObj.booleanValue("isTransfer")) {
                    // Only delegating rows whose product has "isTransfer" true get this tag, so
                    // such a row can end up with no tags at all.
                    val freeServiceFee = AppApplication.getInstance().createTag(context, context.getString(R.string.transferTagStr), 1)
                    holder.llTagsContainer.addView(freeServiceFee)
                }
            }

            // The container collapses when no tag was added, so it takes up no space in the card.
            if (holder.llTagsContainer.childCount > 0){
                holder.llTagsContainer.visibility = View.VISIBLE
            } else {
                holder.llTagsContainer.visibility = View.GONE
            }

            //设置事件
            holder.flItem.setOnClickListener {
                //双击预防
                if (CommonUtil.isFastDoubleClick()) {
                    // Taps that CommonUtil reports as a fast double click are dropped, so the
                    // detail page is not opened twice.
                    return@setOnClickListener
                }
                // The values come from the objects captured at bind time, so a click always uses
                // the element this holder last showed.
                val shortName = productObj.stringValue("productShortName")
                val delegationCode = transferObj.stringValue("delegationCode")
                val contractCode = transferObj.stringValue("contractCode")

                // All three values must be non-empty to open the page; if any is empty, only a
                // toast is shown.
                if (shortName.isNotEmpty() && delegationCode.isNotEmpty() && contractCode.isNotEmpty()) {
                    AppApplication.getInstance().openHonorTransferProductDetailPage(curActivity, honorFragment, shortName, delegationCode, contractCode)
                } else {
                    //参数有空值
                    R.string.itemArgumentsError.toast(context)
                }
            }

        }

    }

    /**
     * Declared inner so it can reach the adapter's context for fonts, colours and resources.
     */
    inner class HonorTransferProductItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Read once from the freshly inflated layout, before any bind changes it, so it stays the
         * value that non-first rows restore.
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
        private val ivHonorItemBk: ImageView = itemView.findViewById(R.id.ivHonorItemBk)

        init {
            //设置自定义字体
            val typeFace = Typeface.createFromAsset(context.assets, "fonts/rate.ttf")
            // A new Typeface is loaded from the asset for every holder created.
            tvRate.typeface = typeFace
        }

        /**
         * 设置字体大小，目前需求为整数字体加大，小数和%号减小
         */
        fun setRateTextView() {

            // Spans are applied to the trimmed copy, and tvRate is then replaced with it, so
            // leading and trailing whitespace is removed. Sizes are in dip, because the second
            // AbsoluteSizeSpan argument is true.
            val str = tvRate.text.trim().toString()
            if (str.isEmpty()) {
                return
            }

            //首先检测小数点位置
            val dotIndex = str.indexOf(".")
            // Text without a dot, such as a whole number, is left unstyled.
            if (dotIndex == -1) {
                return
            }
            // Example "8.50%": dotIndex is 1, so index 0 (the "8") gets 50 and indices 1 to 5 get
            // 27 in the no-tilde branch below.
            val ssb = SpannableString(str)
            ssb.setSpan(AbsoluteSizeSpan(50, true), 0, dotIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


            //检测波浪号位置
            val waveIndex = str.indexOf("~")
            // Without a "~", the single-rate layout applies: large integer part and small tail.
            if (waveIndex == -1) {
                //没有波浪线

                //小数点后全部变小
                ssb.setSpan(AbsoluteSizeSpan(27, true), dotIndex, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                //最后tvRate显示格式化的字符串
                tvRate.text = ssb
                return
            }

            //有波浪线，从小数点到波浪线的范围都要小
            ssb.setSpan(AbsoluteSizeSpan(27, true), dotIndex, waveIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


            //查找波浪线后第一个小数点
            val waveLastIntDotIndex = str.indexOf(".", waveIndex)
            // Example "8.00%~10.00%": the dot is at 1 and the tilde at 5, so 1 to 5 get 27, and
            // the search from 5 finds a dot at 8. If no dot follows the tilde, the tilde and
            // everything after it get 27, including the integer digits.
            if (waveLastIntDotIndex == -1) {
                //没有小数点，全部变小
                ssb.setSpan(AbsoluteSizeSpan(27, true), waveIndex, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                tvRate.text = ssb
                return
            }

            //将波浪号小导
            ssb.setSpan(AbsoluteSizeSpan(19, true), waveIndex, waveIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //保证波浪号后面的数字都是变大的
            ssb.setSpan(AbsoluteSizeSpan(50, true), waveIndex + 1, waveLastIntDotIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            //波浪号后的小数点到末尾变小
            ssb.setSpan(AbsoluteSizeSpan(27, true), waveLastIntDotIndex, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            //考虑的马特殊奖励的事（+...+）
            val firstAwardAddIndex = str.indexOf("+")
            // Plus signs are only styled on this path, where a dot follows the tilde. The first
            // and last "+" shrink to 19; any "+" between them keeps whatever size earlier spans
            // gave it.
            if (firstAwardAddIndex != -1) {
                ssb.setSpan(AbsoluteSizeSpan(19, true), firstAwardAddIndex, firstAwardAddIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                //最后的那个也要变小
                val lastAwardAddIndex = str.lastIndexOf("+")
                if (lastAwardAddIndex != -1 && lastAwardAddIndex != firstAwardAddIndex) {
                    ssb.setSpan(AbsoluteSizeSpan(19, true), lastAwardAddIndex, lastAwardAddIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            //最后给tvRate赋值
            tvRate.text = ssb
        }


        /**
         * 根据售空的状态显示不同的颜色
         * @param isSoldOut Boolean true 已售空 false 转让中
         * */
        fun setItemSoldOut(isSoldOut: Boolean) {
            // The colours are resolved on every call, which means once per bind.
            val textColorDark = ContextCompat.getColor(context, R.color.textColorDark)
            val textColorNormal = ContextCompat.getColor(context, R.color.textColorNormal)
            val textColorLight = ContextCompat.getColor(context, R.color.textColorLight)
            val textColorLighter = ContextCompat.getColor(context, R.color.textColorLighter)

            val primaryNormal = ContextCompat.getColor(context, R.color.primaryNormal)
            val primaryDark = ContextCompat.getColor(context, R.color.primaryDark)


            // Both branches set the same views, text colours and images, so a recycled holder
            // never keeps the other state's styling.
            if (isSoldOut) {

                tvProductName.setTextColor(textColorNormal)
                tvRate.setTextColor(textColorLighter)
                tvRateInfo.setTextColor(textColorLight)
                tvLeftDays.setTextColor(textColorNormal)
                tvTransferPrice.setTextColor(textColorNormal)

                tvTopRightTag.setBackgroundResource(R.drawable.bg_negative_product_top_right_tag)
                tvTopRightTag.setTextColor(textColorLight)
                ivBottomLine.setImageResource(R.mipmap.bottom_line_gray)
                ivHonorItemBk.setImageResource(R.mipmap.honor_transfer_item_gray_bk)

            } else {

                tvProductName.setTextColor(textColorDark)
                tvRate.setTextColor(primaryNormal)
                tvRateInfo.setTextColor(textColorNormal)
                tvLeftDays.setTextColor(textColorDark)
                tvTransferPrice.setTextColor(textColorDark)


                tvTopRightTag.setBackgroundResource(R.drawable.bg_positive_product_top_right_tag)
                tvTopRightTag.setTextColor(primaryDark)
                ivBottomLine.setImageResource(R.mipmap.bottom_line)
                ivHonorItemBk.setImageResource(R.mipmap.honor_transfer_item_bk)

            }
        }

    }

}
