/*
 * Shows one card per element of a JSON array of transferred products. Each element supplies
 * product data from its product object, left-column label texts from product.attrName, and values
 * from its transfer object. The holder finds every view once and records the card's layout top
 * margin. onBindViewHolder then sets the first card's top margin and restores the default on the
 * others. It fills labels and values and shows the delegate-charge row only for sell delegations.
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
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue

/**
 * 已转让线下产品列表Adapter
 */
class MyTransferredOfflineProductItemAdapter(
    val context: Context,
    var data: JsonArray
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false so RecyclerView can attach the card itself while it keeps the
        // parent's layout params.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.my_transferred_offline_product_item, parent, false)
        return MyTransferredOfflineProductItemViewHolder(view)
    }

    override fun getItemCount(): Int = data.size()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates this holder type, so the check always passes.
        if (holder is MyTransferredOfflineProductItemViewHolder) {
            val itemData = data[position].jsonObjectValue()
            val dputObj = itemData.jsonObjectValue("product")
            // The fixed label texts come from the data's attrName object, not from string
            // resources.
            val dput = dputObj.jsonObjectValue("attrName")
            val entrustObj = itemData.jsonObjectValue("transfer")

            // 最上面的item顶部间距设置为6dp
            if (position == 0) {
                // The first card gets a 6dp top margin. The cast assumes the card sits in a
                // LinearLayout and throws ClassCastException otherwise.
                val params = (holder.cvItem.layoutParams) as LinearLayout.LayoutParams  // 线性布局、相对布局等不同布局需要强转对应的XXXLayoutParams
                params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = params
            } else {
                // A holder that once showed position 0 may be recycled to a later position.
                // Restoring the default margin here stops it from keeping 6dp.
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = params
            }

            // 唯一性的中部文案固定不变，可以直接设置值
            holder.tvContractCodeInfo.text = dput.stringValue("contractNumber")
            holder.tvTransferPriceInfo.text = dput.stringValue("transferPrice")
            holder.tvTransferChargeInfo.text = dput.stringValue("transferCharge")
            holder.tvDelegateChargeInfo.text = dput.stringValue("delegateCharge")
            holder.tvDealDateInfo.text = dput.stringValue("dealDate")
            // 此处仅当为卖出委托单类型的时候才显示
            if (entrustObj.stringValue("delegateType").compareTo("sellDelegate", true) == 0) {
                // Reached when delegateType equals sellDelegate, ignoring case. The charge row and
                // its dash line are then both shown.
                holder.llDelegateCharge.visibility = View.VISIBLE
                holder.dlDelegateCharge.visibility = View.VISIBLE
            } else {
                // Any other delegateType hides both with GONE so they take no space. Both branches
                // set visibility, so recycled cards stay consistent.
                holder.llDelegateCharge.visibility = View.GONE
                holder.dlDelegateCharge.visibility = View.GONE
            }

            // 设置不唯一的内容
            holder.tvProductName.text = dputObj.stringValue("productShortName")
            holder.tvContractCode.text = entrustObj.stringValue("contractCode")
            // Each amount goes through NumberUtil.format first and then into the moneyFormatStr
            // pattern.
            holder.tvTransferPrice.text = context.getString(R.string.moneyFormatStr).format(
                NumberUtil.format(
                    entrustObj.stringValue(
                        "transferPrice"
                    )
                )
            )
            holder.tvTransferCharge.text = context.getString(R.string.moneyFormatStr).format(
                NumberUtil.format(
                    entrustObj.stringValue(
                        "transferCharge"
                    )
                )
            )
            // The delegate charge text is filled even when its row is hidden.
            holder.tvDelegateCharge.text = context.getString(R.string.moneyFormatStr).format(
                NumberUtil.format(
                    entrustObj.stringValue(
                        "delegateCharge"
                    )
                )
            )
            // Only the text before the first space is kept, so a date followed by a time shows
            // just the date. Text with no space is shown whole.
            holder.tvDealDate.text = entrustObj.stringValue("dealDate").split(" ")[0]
        }
    }

    // 自定义ViewHolder类，方便绑定控件
    inner class MyTransferredOfflineProductItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * Read at construction, before any bind changes it. It holds the layout's own margin,
         * which position 0 overrides and later positions restore.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val vDot: View = itemView.findViewById(R.id.vDot)
        val tvContractCodeInfo: TextView = itemView.findViewById(R.id.tvContractCodeInfo)
        val tvContractCode: TextView = itemView.findViewById(R.id.tvContractCode)
        val tvTransferPriceInfo: TextView = itemView.findViewById(R.id.tvTransferPriceInfo)
        val tvTransferPrice: TextView = itemView.findViewById(R.id.tvTransferPrice)
        val tvTransferChargeInfo: TextView = itemView.findViewById(R.id.tvTransferChargeInfo)
        val tvTransferCharge: TextView = itemView.findViewById(R.id.tvTransferCharge)
        val llDelegateCharge: LinearLayout = itemView.findViewById(R.id.llDelegateCharge)
        val dlDelegateCharge: DashLine = itemView.findViewById(R.id.dlDelegateCharge)
        val tvDelegateChargeInfo: TextView = itemView.findViewById(R.id.tvDelegateChargeInfo)
        val tvDelegateCharge: TextView = itemView.findViewById(R.id.tvDelegateCharge)
        val tvDealDateInfo: TextView = itemView.findViewById(R.id.tvDealDateInfo)
        val tvDealDate: TextView = itemView.findViewById(R.id.tvDealDate)
    }
}
