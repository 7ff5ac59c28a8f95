/*
 * Shows the signed-in user's account screen: the phone number and name run through masking
 * helpers, the avatar, status tips for fund account, bound card, risk evaluation and
 * qualification, and rows that open related screens. onCreate sets the layout, then wires the
 * title, the click handlers and the phone text, which is written once. onResume calls updateData,
 * which rebuilds everything else from AppApplication.instance.userInfo, so edits made in screens
 * opened from here show on return. Both data paths toast and finish when no user is held. Most row
 * handlers ask checkUserUndoneSteps first and branch on its three results: null opens the login
 * flow, false stops, true carries on.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.QuitCurrentUserDialog
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

class AccountInfoActivity : BaseActivity() {

    /**
     * setContentView has to come before the init calls, because each of them looks up views in
     * this layout with findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Refreshing here rather than in onCreate means the card, risk and qualification tips are
     * re-read each time the screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        updateData()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.accountInfo)
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
    }

    /**
     * Each listener first asks CommonUtil.isFastDoubleClick() and does nothing when it returns
     * true, so a click it flags as a rapid repeat never reaches a handler.
     */
    private fun initViews() {
        findViewById<TextView>(R.id.tvEditProfile).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onEditProfileClickHandler()
        }
        findViewById<LinearLayout>(R.id.llFundAccount).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onFundAccountClickHandler()
        }
        findViewById<LinearLayout>(R.id.llMyAsset).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onMyAssetClickHandler()
        }
        findViewById<LinearLayout>(R.id.llCardChannel).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onCardChannelClickHandler()
        }
        findViewById<LinearLayout>(R.id.llRiskEvaluate).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onRiskEvaluateClickHandler()
        }
        findViewById<LinearLayout>(R.id.llQualifyUser).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onQualifyUserClickHandler()
        }
        findViewById<LinearLayout>(R.id.llSecuritySetting).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onSecuritySettingClickHandler()
        }
        findViewById<LinearLayout>(R.id.llAboutUs).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onAboutUsClickHandler()
        }
        findViewById<Button>(R.id.btnQuit).setOnClickListener {
            if(CommonUtil.isFastDoubleClick()){
                return@setOnClickListener
            }
            onQuitClickHandler()
        }
    }

    /**
     * Only the phone number is filled here, and it is not refreshed on resume; all other user
     * fields are written by updateData.
     */
    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        findViewById<TextView>(R.id.tvPhone).text = userInfo.phone.toHidePhone()
    }

    private fun updateData() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        AppApplication.instance.setUserHeader(findViewById<SimpleDraweeView>(R.id.sdvHead), false)
        // Exactly one of the two cards is visible. The asset card needs both isHsUser true and a
        // non-null userHsInfo. For example, isHsUser true with userHsInfo null still shows the
        // fund-account card.
        if (!userInfo.isHsUser || userInfo.userHsInfo == null) {
            findViewById<CardView>(R.id.cvFundAccount).visibility = View.VISIBLE
            findViewById<CardView>(R.id.cvMyAsset).visibility = View.GONE
        } else {
            findViewById<CardView>(R.id.cvFundAccount).visibility = View.GONE
            findViewById<CardView>(R.id.cvMyAsset).visibility = View.VISIBLE
        }
        // An empty name hides the whole name row, and the sex icon is left untouched in that case.
        if (userInfo.name.isEmpty()){
            findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.llName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvName).text = userInfo.name.toHideName()
            // The comparison ignores case, so "f" and "F" both give the woman icon and colour. Any
            // other value, including an empty string, falls through to the man icon.
            if (userInfo.sex.equals("F", true)){
                findViewById<IconTextView>(R.id.itvSex).text = getString(R.string.iconSexWoman)
                findViewById<IconTextView>(R.id.itvSex).setTextColor(ContextCompat.getColor(this, R.color.colorWoman))
            }else{
                findViewById<IconTextView>(R.id.itvSex).text = getString(R.string.iconSexMan)
                findViewById<IconTextView>(R.id.itvSex).setTextColor(ContextCompat.getColor(this, R.color.colorMan))
            }
        }
        // A missing userHsInfo, bankCardInfo or cardNumber all collapse to "", and each of these
        // reads as not bound. onCardChannelClickHandler uses the same rule.
        val cardNo = userInfo.userHsInfo?.bankCardInfo?.cardNumber ?: ""
        if (cardNo.isEmpty()) {
            findViewById<TextView>(R.id.tvCardChannelTip).text = getString(R.string.notBind)
        } else {
            findViewById<TextView>(R.id.tvCardChannelTip).text = getString(R.string.alreadyBind)
        }
        val itemRiskEvaluate = userInfo.userHsInfo?.riskAssessmentInfo
        // A null risk record, or one that reports no earlier evaluation, shows the undone tip.
        // Otherwise riskType is shown as it is, or as empty text when it is null.
        if (itemRiskEvaluate == null || itemRiskEvaluate.neverDoRiskEvaluateBefore()) {
            findViewById<TextView>(R.id.tvRiskEvaluateTip).text = getString(R.string.undoneRiskEvaluate)
        } else {
            findViewById<TextView>(R.id.tvRiskEvaluateTip).text = userInfo.userHsInfo?.riskAssessmentInfo?.riskType ?: ""
        }
        // isQualified == 1 is checked first, so it shows the qualifing tip even when
        // isUserStillQualified() would return true.
        if (userInfo.isQualified == 1) {
            findViewById<TextView>(R.id.tvQualifyUserTip).text = getString(R.string.qualifing)
        } else if (userInfo!!.isUserStillQualified()) {
            findViewById<TextView>(R.id.tvQualifyUserTip).text = getString(R.string.qualified)
        } else {
            findViewById<TextView>(R.id.tvQualifyUserTip).text = getString(R.string.unQualified)
        }
    }

    /**
     * A null result opens the login flow with false, and a false result returns without moving on.
     * Only a true result starts the profile screen. With FLAG_ACTIVITY_CLEAR_TOP, an instance of
     * the target already in the task is brought forward, and the activities above it are closed
     * instead of a new copy being stacked.
     */
    private fun onEditProfileClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }
        if (!checkResult) return

        val intent = Intent(this, PersonalInfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Unlike the other handlers, this one passes a fourth argument, false, to the check and opens
     * the login flow with true. A true result opens no screen and only shows the already-opened
     * toast.
     */
    private fun onFundAccountClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true,false)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,true)
            return
        }
        if (!checkResult) return

        //user have opened fund account before
        R.string.alreadyOpennedFundAccount.toast(this)
    }

    private fun onMyAssetClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }
        if (!checkResult) return

        val intent = Intent(this, MyAssetActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * After a true check, the choice repeats the card-number rule from updateData: an empty number
     * opens the bind-card page, and any other number opens the card detail screen.
     */
    private fun onCardChannelClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }
        if (!checkResult) return

        val userInfo = AppApplication.instance.userInfo!!
        val cardNo = userInfo.userHsInfo?.bankCardInfo?.cardNumber ?: ""
        if (cardNo.isEmpty()) {
            AppApplication.instance.openBindCardPage(this)
        } else {
            val intent = Intent(this, CardDetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    /**
     * Gated like the profile row; a true check hands off to the application's risk evaluation
     * flow.
     */
    private fun onRiskEvaluateClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }
        if (!checkResult) return

        AppApplication.instance.openRiskEvaluateFlow(this)
    }

    /**
     * Gated the same way; a true check starts the application's qualify-user flow.
     */
    private fun onQualifyUserClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }
        if (!checkResult) return

        //to invoke qualify user process here
        AppApplication.instance.openQualifyUserFlow(this)
    }

    /**
     * Here the Boolean result is never read. Only null diverts to login, so both true and false
     * open the security settings.
     */
    private fun onSecuritySettingClickHandler() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(0, 0, 0, 0, 0), true)
        if (checkResult == null) {
            AppApplication.instance.openLoginFlow(this,false)
            return
        }

        val intent = Intent(this, SecuritySettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * This row has no user check, so it opens even when no user is signed in.
     */
    private fun onAboutUsClickHandler() {
        val intent = Intent(this, AboutUsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * The dialog owns the decision. Cancel does nothing, and confirm hands quitCurrentUser to
     * CommonUtil.delay with .26f instead of calling it directly inside the callback.
     */
    private fun onQuitClickHandler() {
        val dialog = QuitCurrentUserDialog()
        dialog.setListener(object : QuitCurrentUserDialog.QuitCurrentUserDialogListener {
            override fun clickConfirm() {
                CommonUtil.delay(.26f) {
                    AppApplication.instance.quitCurrentUser(this@AccountInfoActivity)
                }
            }
            override fun clickCancel() {
            }
        })
        dialog.show(supportFragmentManager)
    }

}
