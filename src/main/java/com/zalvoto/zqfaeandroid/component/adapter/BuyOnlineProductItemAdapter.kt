/*
 * Binds a JsonArray of bought products to cards in a RecyclerView, with one card for each array
 * element. onCreateViewHolder inflates a card, and its holder caches the card's views and the top
 * margin from the layout. onBindViewHolder then reads the element at that position, fills the
 * label and value texts, picks a dot drawable and wires the see-product link. The data array is
 * read again on every bind, so after replacing it an adapter notify call is needed for the list to
 * match.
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
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.mine.BuyOnlineProductActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.booleanValue

/**
 * The activity is passed to the product detail opener when a card's link is tapped, and the
 * context is used for inflating, reading string resources and showing toasts.
 */
class BuyOnlineProductItemAdapter(val context: Context, val activity: BuyOnlineProductActivity, var data: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return BuyOnlineProductItemViewHolder(LayoutInflater.from(context).inflate(R.layout.buy_online_product_item, parent, false))
    }

    override fun getItemCount(): Int {
        // An empty array shows no cards, so onBindViewHolder is never called.
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BuyOnlineProductItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()

            //动态调整第一项的上边距
            if (position == 0) {
                // Holders are recycled, so a holder that once showed row 0 would keep its 6dp
                // margin; the else branch puts back the margin captured when the holder was made.
                // The dp2px result is truncated by toInt, and the params are assigned back so the
                // card is laid out again.
                val def = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                def.topMargin = ScreenUtil.dp2px(context,6f).toInt()
                holder.cvItem.layoutParams = def
            } else {
                val def = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                def.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = def
            }

            // The nested attrName object supplies the texts for the Info label views, while the
            // value views read top-level fields of the same element.
            val attrObj = dataObj.jsonObjectValue("attrName")

            holder.tvBuyAmountInfo.text = attrObj.stringValue("purchaseAmount")
            holder.tvBuyDateInfo.text = attrObj.stringValue("purchaseTime")

            holder.tvProductName.text = dataObj.stringValue("productShortName")
            // delegateAmount is first passed through NumberUtil.format, and the result is inserted
            // into the moneyFormatStr resource pattern.
            holder.tvBuyAmount.text = String.format(context.getString(R.string.moneyFormatStr),NumberUtil.format(dataObj.stringValue("delegateAmount")))
            holder.tvBuyDate.text = dataObj.stringValue("delegateDate")
            // When isTransfer reads true, the dot gets the buy-online indicator background; any
            // other result gives it the lighter indicator.
            holder.vDot.setBackgroundResource(if(dataObj.booleanValue("isTransfer")){
                R.drawable.bg_buy_online_product_mine_circle_indicator
            }else{
                R.drawable.bg_text_color_lighter_mine_circle_indicator
            })

            @Suppress("NAME_SHADOWING")
            holder.tvSeeProduct.setOnClickListener(object :View.OnClickListener {
                override fun onClick(v: View?) {
                    // A new listener is set on every bind and replaces the previous row's
                    // listener, so it always holds this row's dataObj. Taps that isFastDoubleClick
                    // reports as too quick are dropped here.
                    if(CommonUtil.isFastDoubleClick())return

                    val productName = dataObj.stringValue("productName")
                    val productShortName = dataObj.stringValue("productShortName")
                    val productCode = dataObj.stringValue("productCode")

                    // The detail page opens only when all three product fields are non-empty; if
                    // any one is empty, the item argument error toast shows instead.
                    if(productName.isEmpty()||productShortName.isEmpty()||productCode.isEmpty()){
                        R.string.itemArgumentsError.toast(context)
                    }else{
                        AppApplication.instance.openProductDetailPage(activity, productName, productShortName, productCode)
                    }

                }
            })

        }
    }

    inner class BuyOnlineProductItemViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val cvItem:CardView = item.findViewById(R.id.cvItem)
        /**
         * This is read once, right after inflation and before any bind changes it, so it holds the
         * margin from the layout file. The cast needs the card's parent to be a LinearLayout.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = item.findViewById(R.id.tvProductName)
        val vDot:View = item.findViewById(R.id.vDot)
        val tvBuyAmountInfo: TextView = item.findViewById(R.id.tvBuyAmountInfo)
        val tvBuyAmount: TextView = item.findViewById(R.id.tvBuyAmount)
        val tvBuyDateInfo: TextView = item.findViewById(R.id.tvBuyDateInfo)
        val tvBuyDate: TextView = item.findViewById(R.id.tvBuyDate)
        val tvSeeProduct: TextView = item.findViewById(R.id.tvSeeProduct)
    }
}
