/*
 * Shows the "mine" page as a RecyclerView list in which each row's layout is chosen by the integer
 * "itemType" of the matching JsonObject in data; nothing else is read from those objects.
 * RecyclerView calls getItemViewType first, then onCreateViewHolder inflates one of six layouts
 * for that type, and onBindViewHolder fills the row and sends every click to a LiMineFragment
 * method. The rows that show user data read AppApplication.instance.userInfo and preference at
 * bind time, not from data. The asset row shares the preference flag showAssetInfo, which its eye
 * icon flips and which lasts across rebinds.
 */
package com.zalvoto.zqfaeandroid.component.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.fragment.main.LiMineFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone

/**
 * data is a public var, so the list can be replaced from outside; as with any RecyclerView
 * adapter, the list shown only updates after the adapter is notified of the change.
 */
class LiMineItemAdapter(val context: Context, private val mineFrag: LiMineFragment, var data: ArrayList<JsonObject>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The itemType values that onCreateViewHolder matches. 0 (the head row) is also the result for
     * missing, malformed or unknown types.
     */
    companion object {
        const val LI_MINE_HEAD_ITEM = 0
        const val LI_MINE_ASSET_ITEM = 1
        const val LI_MINE_REMIND_ITEM = 2
        const val LI_MINE_BODY_ITEM = 3
        const val LI_MINE_BOTTOM_ITEM = 4
        const val LI_MINE_FOOT_ITEM = 5
    }

    /**
     * Views are inflated with attachToRoot false, because RecyclerView attaches them itself. Any
     * type outside 0..5 gets the head layout, so an itemType of 9 shows a second profile header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LI_MINE_HEAD_ITEM -> LiMineHeadItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_head_item, parent, false))
            LI_MINE_ASSET_ITEM -> LiMineAssetItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_asset_item, parent, false))
            LI_MINE_REMIND_ITEM -> LiMineRemindItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_remind_item, parent, false))
            LI_MINE_BODY_ITEM -> LiMineBodyItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_body_item, parent, false))
            LI_MINE_BOTTOM_ITEM -> LiMineBottomItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_bottom_item, parent, false))
            LI_MINE_FOOT_ITEM -> LiMineFootItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_foot_item, parent, false))
            else -> LiMineHeadItemViewHolder(LayoutInflater.from(context).inflate(R.layout.li_mine_head_item, parent, false))
        }
    }

    /**
     * Each JsonObject in data is one row, whatever its type.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The branch is chosen by holder class, not by position, and data[position] is not read while
     * binding. Listeners are set again on every bind because holders are reused for other
     * positions.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiMineHeadItemViewHolder -> {
                // The avatar and the name both open the account info page, and the grade text
                // opens the member center.
                holder.sdvHeadBig.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openAccountInfoPage()
                    }
                })
                holder.tvNameBig.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openAccountInfoPage()
                    }
                })
                holder.tvGradeBig.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMemberCenterPage()
                    }
                })
                // The listeners above are attached before this early return, so taps still work
                // when no user is loaded. In that case the text and image are left as the layout
                // or the previous binding set them.
                val userInfo = AppApplication.instance.userInfo ?: return
                AppApplication.instance.setUserHeader(holder.sdvHeadBig, false)
                // An empty name falls back to the phone number run through toHidePhone. Otherwise
                // the name is run through toHideName.
                holder.tvNameBig.setText(if (userInfo.name.isEmpty()) userInfo.phone.toHidePhone() else userInfo.name.toHideName() )
                val userGradeDisplayName = userInfo.getUserGradeDisplayName()
                // The grade view is hidden when the display name is empty, so no blank badge is
                // shown.
                holder.tvGradeBig.visibility = if (userGradeDisplayName.isEmpty()) View.GONE else View.VISIBLE
                holder.tvGradeBig.setText(userGradeDisplayName)
            }

            is LiMineAssetItemViewHolder -> {
                // Tapping the eye flips the stored flag and redraws only this holder. Any later
                // bind of this row also reads the flag.
                holder.itvCanSee.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        AppApplication.instance.preference.showAssetInfo = !AppApplication.instance.preference.showAssetInfo
                        setUserAssetData(holder)
                    }
                })
                holder.llAsset.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openUserAssetPage()
                    }
                })
                holder.btnFillMoney.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openFillMoneyPage()
                    }
                })
                holder.btnWithdraw.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openWithdrawPage()
                    }
                })
                // Fills the amounts once on bind so they match the current flag before any tap.
                setUserAssetData(holder)
            }

            is LiMineRemindItemViewHolder -> {
                // operateIndex stays -1 when userInfo is null or no step equals 0. Otherwise it
                // holds the first index whose value is 0. For example, steps [1, 1, 0, 0] give 2,
                // which selects the pay-password prompt.
                var operateIndex = -1
                val userUndoneSteps = AppApplication.instance.userInfo?.getUserUndoneSteps()
                if (userUndoneSteps != null) {
                    loop@ for (i in userUndoneSteps.indices) {
                        if (userUndoneSteps[i] == 0) {
                            operateIndex = i
                            break@loop
                        }
                    }
                }
                // Indices 0 to 4 each map to a tip and an action label. An index of -1 or anything
                // above 4 shows the "no undone steps" and investment text.
                when (operateIndex) {
                    -1 -> {
                        holder.tvTip.setText(R.string.userHaveNoUndoneSteps)
                        holder.tvOperate.setText(R.string.toInvestment)
                    }
                    0 -> {
                        holder.tvTip.setText(R.string.userNotOpenFundAccount)
                        holder.tvOperate.setText(R.string.toOpen)
                    }
                    1 -> {
                        holder.tvTip.setText(R.string.userNotBindCard)
                        holder.tvOperate.setText(R.string.toBind)
                    }
                    2 -> {
                        holder.tvTip.setText(R.string.userNotSetPayPassword)
                        holder.tvOperate.setText(R.string.toSet)
                    }
                    3 -> {
                        holder.tvTip.setText(R.string.userNotRiskEvaluate)
                        holder.tvOperate.setText(R.string.toRiskEvaluate)
                    }
                    4 -> {
                        holder.tvTip.setText(R.string.userNotQualified)
                        holder.tvOperate.setText(R.string.toQualify)
                    }
                    else -> {
                        holder.tvTip.setText(R.string.userHaveNoUndoneSteps)
                        holder.tvOperate.setText(R.string.toInvestment)
                    }
                }
                // A new delayed sweep is scheduled on every bind, so repeated binds of this row
                // queue more animations.
                startGlassAnimation(holder.ivGlass)
                // The raw index is captured at bind time and passed on as it is. An index above 4
                // reaches the fragment unchanged even though the row shows the -1 text.
                holder.tvOperate.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.onRemindBtnOperateClickHandler(operateIndex)
                    }
                })
            }

            is LiMineBodyItemViewHolder -> {
                // Each of the eight entries only forwards the tap to its fragment page method. No
                // data is bound here.
                holder.llMyBuy.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMyBuyPage()
                    }
                })
                holder.llMyHold.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMyHoldPage()
                    }
                })
                holder.llMyContract.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMyContractPage()
                    }
                })
                holder.llMyTransfer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMyTransferPage()
                    }
                })
                holder.llAppointment.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openAppointmentPage()
                    }
                })
                holder.llPayBackCalendar.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openPayBackCalendarPage()
                    }
                })
                holder.llSpecial.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openSpecialProductPage()
                    }
                })
                holder.llMyHonor.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMyHonorPage()
                    }
                })
            }

            is LiMineBottomItemViewHolder -> {
                // The account info and member center entries open the same pages as the header's
                // avatar/name and grade taps.
                holder.llAccountInfo.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openAccountInfoPage()
                    }
                })
                holder.llMemberCenter.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openMemberCenterPage()
                    }
                })
                holder.llHelpCenter.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openHelpCenterPage()
                    }
                })
                holder.llInviteFriends.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openInviteFriendsPage()
                    }
                })
            }

            is LiMineFootItemViewHolder -> {
                // knowFormatStr is filled with the apkName string as its single argument.
                holder.tvKnowUs.text = String.format(context.getString(R.string.knowFormatStr), context.getString(R.string.apkName))
                holder.flKnowJQLC.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openKownJQLCPage()
                    }
                })
                holder.tvFeedback.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mineFrag.openFeedbackPage()
                    }
                })
            }
        }
    }

    /**
     * Called before onCreateViewHolder for each position. With an empty list this returns the base
     * adapter's default of 0, although RecyclerView asks for no positions when getItemCount is 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (data.isEmpty()) return super.getItemViewType(position)
        // a missing or malformed "itemType" falls back to the head item
        return try {
            data[position].get("itemType").asInt
        } catch (e: Exception) {
            0
        }

    }

    /**
     * Each holder looks up its child views once when it is created, so binding does not repeat
     * findViewById. The holders are inner classes, so each one keeps a reference to this adapter.
     */
    inner class LiMineHeadItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sdvHeadBig: SimpleDraweeView = itemView.findViewById(R.id.sdvHeadBig)
        val tvNameBig: TextView = itemView.findViewById(R.id.tvNameBig)
        val tvGradeBig: TextView = itemView.findViewById(R.id.tvGradeBig)
    }

    /**
     * llAsset is the tappable summary area. itvCanSee is the eye icon whose text switches between
     * the open and closed icon strings.
     */
    inner class LiMineAssetItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llAsset: LinearLayout = itemView.findViewById(R.id.llAsset)
        val tvTotalAmount: TextView = itemView.findViewById(R.id.tvTotalAmount)
        val tvAvailableAmount: TextView = itemView.findViewById(R.id.tvAvailableAmount)
        val tvTotalProfit: TextView = itemView.findViewById(R.id.tvTotalProfit)
        val itvCanSee: IconTextView = itemView.findViewById(R.id.itvCanSee)
        val btnFillMoney: Button = itemView.findViewById(R.id.btnFillMoney)
        val btnWithdraw: Button = itemView.findViewById(R.id.btnWithdraw)
    }

    /**
     * ivGlass is the image moved by startGlassAnimation.
     */
    inner class LiMineRemindItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTip: TextView = itemView.findViewById(R.id.tvTip)
        val tvOperate: TextView = itemView.findViewById(R.id.tvOperate)
        val ivGlass: ImageView = itemView.findViewById(R.id.ivGlass)
    }

    inner class LiMineBodyItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llMyBuy: LinearLayout = itemView.findViewById(R.id.llMyBuy)
        val llMyHold: LinearLayout = itemView.findViewById(R.id.llMyHold)
        val llMyContract: LinearLayout = itemView.findViewById(R.id.llMyContract)
        val llMyTransfer: LinearLayout = itemView.findViewById(R.id.llMyTransfer)
        val llAppointment: LinearLayout = itemView.findViewById(R.id.llAppointment)
        val llPayBackCalendar: LinearLayout = itemView.findViewById(R.id.llPayBackCalendar)
        val llSpecial: LinearLayout = itemView.findViewById(R.id.llSpecial)
        val llMyHonor: LinearLayout = itemView.findViewById(R.id.llMyHonor)
    }

    inner class LiMineBottomItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llAccountInfo: LinearLayout = itemView.findViewById(R.id.llAccountInfo)
        val llMemberCenter: LinearLayout = itemView.findViewById(R.id.llMemberCenter)
        val llHelpCenter: LinearLayout = itemView.findViewById(R.id.llHelpCenter)
        val llInviteFriends: LinearLayout = itemView.findViewById(R.id.llInviteFriends)
    }

    /**
     * flKnowJQLC wraps tvKnowUs, so a tap anywhere in that frame opens the page.
     */
    inner class LiMineFootItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val flKnowJQLC: FrameLayout = itemView.findViewById(R.id.flKnowJQLC)
        val tvKnowUs: TextView = itemView.findViewById(R.id.tvKnowUs)
        val tvFeedback: TextView = itemView.findViewById(R.id.tvFeedback)
    }

    /**
     * Writes either the three formatted amounts or a mask, depending on showAssetInfo. If userInfo
     * is null it returns without changing anything, so the eye icon and amounts keep their
     * previous text even after the flag flips.
     */
    private fun setUserAssetData(holder: LiMineAssetItemViewHolder) {
        val userInfo = AppApplication.instance.userInfo ?: return

        // When shown, each amount comes from userHsInfo.assetInfo. A missing userHsInfo, assetInfo
        // or field becomes "0" before NumberUtil.format, so the three views are always written.
        if (AppApplication.instance.preference.showAssetInfo) {
            holder.itvCanSee.text = context.getString(R.string.iconEyeOpen)
            val assetInfo = userInfo.userHsInfo?.assetInfo
            val totalAssets = assetInfo?.totalAssets ?: "0"
            holder.tvTotalAmount.text = NumberUtil.format(totalAssets)
            val availableAmount = assetInfo?.availableAmount ?: "0"
            holder.tvAvailableAmount.text = NumberUtil.format(availableAmount)
            val totalProfit = assetInfo?.totalProfit ?: "0"
            holder.tvTotalProfit.text = NumberUtil.format(totalProfit)
        } else {
            // When hidden, all three amounts get the same moneyHideStr text, so the hidden state
            // reveals nothing about their values.
            holder.itvCanSee.text = context.getString(R.string.iconEyeClose)
            val moneyHideStr = context.getString(R.string.moneyHideStr)
            holder.tvTotalAmount.text = moneyHideStr
            holder.tvAvailableAmount.text = moneyHideStr
            holder.tvTotalProfit.text = moneyHideStr
        }
    }

    /**
     * Waits 1.6 in CommonUtil.delay's unit, then sweeps the image across its parent in 800 ms. For
     * example, with a 100 px wide image and a 1080 px wide parent, translationX runs from -100 to
     * 1080.
     */
    private fun startGlassAnimation(ivGlass: ImageView) {
        CommonUtil.delay(1.6f) {
            // sweep the glass highlight across its parent
            val distance = (ivGlass.parent as? View)?.width?.toFloat() ?: 0f
            ivGlass.translationX = -ivGlass.width.toFloat()
            ivGlass.animate()
                    .translationX(distance)
                    .setDuration(800)
                    .start()
        }
    }
}
