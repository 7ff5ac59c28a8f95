/*
 * Turns a JSON array of appointment records into cards in a RecyclerView, one card per array
 * element. Each bind reads one record's fields and sets text, labels and the visibility of
 * optional rows from its "type" and "status" values. RecyclerView reuses holders, so each optional
 * row is set to shown or hidden on every bind. Clicks on the contract, see-product and copy rows
 * are passed to the owning AppointmentRecordsActivity, which does the actual work. The transfer
 * tip also reads the signed-in user's bank card from AppApplication.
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
import com.zalvoto.zqfaeandroid.component.view.DashLine
import com.zalvoto.zqfaeandroid.model.BankInfo
import com.zalvoto.zqfaeandroid.ui.activity.mine.AppointmentRecordsActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr

/**
 * The adapter reads the public var data on every count and bind, so a caller that replaces it must
 * also notify the adapter.
 */
class AppointmentRecordItemAdapter(
    val context: Context,
    val activity: AppointmentRecordsActivity,
    var data: JsonArray
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.appointment_record_item, parent, false)
        // The layout is inflated with attachToRoot false because RecyclerView attaches the item
        // view itself.
        return AppointmentRecordItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only AppointmentRecordItemViewHolder is bound. It is the only holder type that
        // onCreateViewHolder creates.
        if (holder is AppointmentRecordItemViewHolder) {
            val dataObj = data[position].jsonObjectValue()

            // The first card gets an extra top margin
            if (position == 0) {
                // A reused holder may still carry the 6dp margin from position 0. Every other
                // position therefore restores the layout's own margin, which the holder saved when
                // it was created.
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = ScreenUtil.dp2px(context, 6f).toInt()
                holder.cvItem.layoutParams = params
            } else {
                val params = holder.cvItem.layoutParams as LinearLayout.LayoutParams
                params.topMargin = holder.defaultTopMargin
                holder.cvItem.layoutParams = params
            }

            holder.tvProductName.text = dataObj.stringValue("productName")

            // Type 0 labels the amount as an appointment amount and hides the delegation code.
            // Type 1 labels it as a price and shows the code. Any other value changes neither the
            // label nor the delegation row.
            val type = dataObj.intValue("type")
            if (type == 0) {
                holder.tvAppointmentAmountInfo.text = context.getString(R.string.appointmentAmount)
                holder.llDelegationCode.visibility = View.GONE
                holder.dlDelegationCode.visibility = View.GONE
            } else if (type == 1) {
                holder.tvAppointmentAmountInfo.text = context.getString(R.string.appointmentPrice)
                holder.llDelegationCode.visibility = View.VISIBLE
                holder.dlDelegationCode.visibility = View.VISIBLE
                holder.tvDelegationCode.text = dataObj.stringValue("delegationCode")
            }

            // The raw amount string is formatted by NumberUtil and then placed into the
            // moneyFormatStr resource template.
            holder.tvAppointmentAmount.text = String.format(
                context.getString(R.string.moneyFormatStr),
                NumberUtil.format(dataObj.stringValue("appointmentAmount"))
            )

            // Only "deal", "cancel" and "failed" get their own labels. Every other value,
            // including "success" or a missing status, is shown as a successful appointment.
            holder.tvStatus.setText(
                when (dataObj.stringValue("status")) {
                    "deal" -> R.string.appointmentDeal
                    "cancel" -> R.string.appointmentCancel
                    "failed" -> R.string.appointmentFailed
                    else -> R.string.appointmentSuccess
                }
            )

            holder.tvDate.text = dataObj.stringValue("appointmentDate")

            // The transfer instructions appear only for a type 1 record whose status is "success".
            // All other records hide both the dash line and the row.
            if (type == 1 && dataObj.stringValue("status") == "success") {
                holder.dlTransferAccount.visibility = View.VISIBLE
                holder.llTransferAccount.visibility = View.VISIBLE
                val userInfo = AppApplication.instance.userInfo
                // Without card info, cardNumber is "" and takeLast(4) gives "". For "6222001234"
                // the tip would show "1234".
                val cardNumber = userInfo?.userHsInfo?.bankCardInfo?.cardNumber ?: ""
                val bankInfo: BankInfo? = userInfo?.userHsInfo?.bankCardInfo?.bankInfo

                holder.tvTransferTip.text = String.format(
                    context.getString(R.string.appointmentHonorTransferProductSuccessTip1),
                    cardNumber.takeLast(4),
                    bankInfo?.bankName ?: context.getString(R.string.bank)
                )
            } else {
                holder.dlTransferAccount.visibility = View.GONE
                holder.llTransferAccount.visibility = View.GONE
            }

            // A "deal" record gets the highlighted dot and a deal date row. The date is parsed and
            // shown as yyyy-MM-dd, or as "" if parsing gives null.
            if (dataObj.stringValue("status") == "deal") {
                holder.vDot.setBackgroundResource(R.drawable.bg_appointment_record_mine_circle_indicator)
                holder.dlDealDate.visibility = View.VISIBLE
                holder.llDealDate.visibility = View.VISIBLE
                holder.tvDealDate.text = dataObj.stringValue("dealDate").toDateObj()
                    ?.toDateStr("yyyy-MM-dd") ?: ""
            } else {
                holder.vDot.setBackgroundResource(R.drawable.bg_text_color_lighter_mine_circle_indicator)
                holder.dlDealDate.visibility = View.GONE
                holder.llDealDate.visibility = View.GONE
            }

            val contractCode = dataObj.stringValue("buyerContractCode")
            // The contract row needs both a non-empty buyerContractCode and the "deal" status. A
            // non-deal record with a code still hides it.
            if (contractCode.isNotEmpty() && dataObj.stringValue("status") == "deal") {
                holder.dlContract.visibility = View.VISIBLE
                holder.llContract.visibility = View.VISIBLE
                holder.tvContract.text = contractCode
            } else {
                holder.dlContract.visibility = View.GONE
                holder.llContract.visibility = View.GONE
            }

            // Listeners are set again on every bind, so each one captures the current dataObj
            // rather than the record a reused holder showed before.
            holder.llContract.setOnClickListener {
                activity.onContractClickHandler(dataObj)
            }

            holder.tvSeeProduct.setOnClickListener {
                activity.onSeeProductClickHandler(dataObj)
            }

            // These three rows copy fixed string resources, not values from the record.
            holder.llBankName.setOnClickListener {
                activity.copyString(context.getString(R.string.moneyAccountNameForTransfer))
            }

            holder.llOpenBank.setOnClickListener {
                activity.copyString(context.getString(R.string.openAccountBankNameForTransfer))
            }

            holder.llAccountName.setOnClickListener {
                activity.copyString(context.getString(R.string.accountNumberForTransfer))
            }
        }
    }

    /**
     * The holder looks up each child view once, when it is created, so binds do not search the
     * view tree again.
     */
    inner class AppointmentRecordItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cvItem: CardView = itemView.findViewById(R.id.cvItem)
        /**
         * The margin is read right after inflation, before any bind changes it, so it holds the
         * layout's own top margin for positions other than 0.
         */
        val defaultTopMargin: Int = (cvItem.layoutParams as LinearLayout.LayoutParams).topMargin
        val tvProductName: TextView = itemView.findViewById(R.id.tvProductName)
        val vDot: View = itemView.findViewById(R.id.vDot)
        val llDelegationCode: LinearLayout = itemView.findViewById(R.id.llDelegationCode)
        val dlDelegationCode: DashLine = itemView.findViewById(R.id.dlDelegationCode)
        val tvDelegationCode: TextView = itemView.findViewById(R.id.tvDelegationCode)
        val tvAppointmentAmountInfo: TextView = itemView.findViewById(R.id.tvAppointmentAmountInfo)
        val tvAppointmentAmount: TextView = itemView.findViewById(R.id.tvAppointmentAmount)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val dlTransferAccount: DashLine = itemView.findViewById(R.id.dlTransferAccount)
        val llTransferAccount: LinearLayout = itemView.findViewById(R.id.llTransferAccount)
        val tvTransferTip: TextView = itemView.findViewById(R.id.tvTransferTip)
        val llBankName: LinearLayout = itemView.findViewById(R.id.llBankName)
        val llOpenBank: LinearLayout = itemView.findViewById(R.id.llOpenBank)
        val llAccountName: LinearLayout = itemView.findViewById(R.id.llAccountName)
        val dlContract: DashLine = itemView.findViewById(R.id.dlContract)
        val llContract: LinearLayout = itemView.findViewById(R.id.llContract)
        val tvContract: TextView = itemView.findViewById(R.id.tvContract)
        val dlDealDate: DashLine = itemView.findViewById(R.id.dlDealDate)
        val llDealDate: LinearLayout = itemView.findViewById(R.id.llDealDate)
        val tvDealDate: TextView = itemView.findViewById(R.id.tvDealDate)
        val tvSeeProduct: TextView = itemView.findViewById(R.id.tvSeeProduct)
    }
}
