/*
 * Shows the signed-in user's account screen as a vertical list fed by LiMineItemAdapter, fades a
 * title bar in as the list scrolls, and routes taps to other activities once login and undone-step
 * checks pass. onViewCreated sets up the title bar and list, then calls getData; each onResume
 * calls updateData(true) and updateItems, which chains the inmail/version request and then the
 * asset request. The float tY is shared by the scroll listener, the refresh layout, saved instance
 * state and doSomeSpecial, which turns it into title alpha and header offset. updateTask holds the
 * delayed request so onPause can cancel it.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.adapter.LiMineItemAdapter
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.model.UserInfo
import com.zalvoto.zqfaeandroid.ui.activity.account.AccountInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.MyAssetActivity
import com.zalvoto.zqfaeandroid.ui.activity.account.PayBackCalendarActivity
import com.zalvoto.zqfaeandroid.ui.activity.discover.MemberCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.inmail.InmailCenterActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.AppointmentRecordsActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.BuyOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.ContractOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.FeedbackActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.HoldOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.InviteFriendsActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyHonorProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.MyTransferOnlineProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.mine.SpecialProductActivity
import com.zalvoto.zqfaeandroid.ui.activity.money.BindPingAnChannelActivity
import com.zalvoto.zqfaeandroid.ui.activity.scan.QrCodeScannerActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.WebKitActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseFragment
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.PackageUtil
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.li_mine_fragment.*

class LiMineFragment : BaseFragment() {

    /**
     * params
     */
    internal var tY = 0f
    // Task returned by CommonUtil.delay in updateUnreadInmailCountAndNewVersion; onPause passes it
    // to CommonUtil.cancel so the delayed request does not run after the fragment pauses.
    private var updateTask: Runnable? = null
    // Direction of the last onScrolled event; a dy of 0 counts as not scrolling down. The
    // idle-state snap reads it to decide which way to finish the partial scroll.
    internal var isScrollDown = true

    /**
     * data adapter
     */
    private val dataAdapter: LiMineItemAdapter by lazy {
        // Starts with the five fixed rows from genMinePageInitData; addRemindItem and
        // removeRemindItem later change this same list in place at index 2.
        LiMineItemAdapter(commonContext, this@LiMineFragment, genMinePageInitData())
    }

    /**
     * scroll listener
     */
    private val scrollListener: RecyclerView.OnScrollListener by lazy {
        // Registered in onResume and removed in onPause, so it is only attached while the fragment
        // is resumed.
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // tY adds up the opposite of every dy, so scrolling 100 px down from 0 gives tY =
                // -100; it is kept apart from the RecyclerView offset and survives recreation
                // through onSaveInstanceState.
                tY -= dy
                doSomeSpecial()
                // Set after doSomeSpecial, so it holds the direction of this event for the next
                // idle-state check.
                isScrollDown = dy > 0
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Snaps only once scrolling has stopped, so a user drag is not interrupted.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val scrolledDisY = recyclerView.computeVerticalScrollOffset()
                    // Only an offset strictly inside the 255 px fade band is snapped; at 0 or at
                    // 255 and beyond the title is already fully hidden or fully shown.
                    if (1 <= scrolledDisY && 255 > scrolledDisY) {
                        if (isScrollDown) {
                            // Completes the fade band: an offset of 100 after a downward scroll
                            // moves 155 more, ending at 255, where doSomeSpecial shows the title
                            // fully.
                            recyclerView.smoothScrollBy(0, 255 - scrolledDisY)
                        } else {
                            // Scrolls back by the whole offset, for example -100 from 100, so the
                            // list returns to the top and the title is hidden again.
                            recyclerView.smoothScrollBy(0, -scrolledDisY)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.li_mine_fragment, container, false)
    }

    // Order matters: the title views must have alpha 0 and the adapter must be attached before
    // getData can call updateData and notifyDataSetChanged.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        initViews()
        initData()
    }

    // Handles results from two paths: the 2000 request code reloads asset data only when the
    // result code is 1000, and the 3000 code from startUserActivePage re-queries the bank card
    // whatever the result code.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2000 && resultCode == 1000) {
            val userInfo = AppApplication.instance.userInfo
            // If the user was logged out meanwhile, a toast is shown and no request is sent.
            if (userInfo == null) {
                R.string.pleaseLoginFirst.toast(commonContext)
                return
            }
            updateUserAssetData(userInfo.account, userInfo.hsMemberAccount)
        } else if (requestCode == 3000) {
            updateCardInfo()
        }
    }

    // Re-reads the user and the remind row on every resume; this is skipped while the host
    // LoginMainActivity reports changeMainActivityRes, and also whenever the host is another
    // activity.
    override fun onResume() {
        super.onResume()
        srvMain.addOnScrollListener(scrollListener)
        if (activity is LoginMainActivity) {
            if (!(activity as LoginMainActivity).changeMainActivityRes) {
                updateData(true)
                updateItems()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        srvMain.removeOnScrollListener(scrollListener)
        // Cancels the pending delayed request but not one that has already been posted.
        CommonUtil.cancel(updateTask)
    }

    // Only tY is saved; doSomeSpecial can rebuild the title alpha and header offset from it alone.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putFloat("tY", tY)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            tY = savedInstanceState.getFloat("tY")
            // Reapplies the saved offset at once, so the title bar does not flash back to
            // transparent after recreation.
            doSomeSpecial()
        }
    }

    /**
     * init title bar
     */
    private fun initTitle() {
        // mutate() gives this view its own drawable state, so setting alpha does not change other
        // views that share the same background drawable.
        tbTitle.background.mutate().alpha = 0
        sdvHead.alpha = 0f
        llUser.alpha = 0f
        // Taps on the header and name do nothing while the title is fully transparent (alpha 0);
        // tvName and tvGrade are both gated on llUser's alpha.
        sdvHead.setOnClickListener { if (sdvHead.alpha > 0) openAccountInfoPage() }
        tvName.setOnClickListener { if (llUser.alpha > 0) openAccountInfoPage() }
        tvGrade.setOnClickListener { if (llUser.alpha > 0) openMemberCenterPage() }
        // Scanner and message icons are not gated on alpha or login.
        itvScan.setOnClickListener {
            startActivity(Intent(commonContext, QrCodeScannerActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        itvMessage.setOnClickListener {
            startActivity(Intent(commonContext, InmailCenterActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    /**
     * init views
     */
    private fun initViews() {
        // Assigning the lazy adapter here builds it, and with it the five initial rows.
        srvMain.layoutManager = LinearLayoutManager(commonContext)
        srvMain.adapter = dataAdapter
        // Safe-call: the refresh listener is only set if srlMain exists in the inflated layout.
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun sliding(head: View, slideDisY: Int) {
                super.sliding(head, slideDisY)
                // While the refresh header is pulled down, any scroll-derived offset is reset to
                // 0, which hides the title and clears the header translation.
                if (slideDisY > 0 && tY != 0f) {
                    tY = 0f
                    doSomeSpecial()
                }
            }

            // Pull-to-refresh ends in getData(true), whose callbacks close the refresh state with
            // success or failure.
            override fun refreshing(head: View, content: View) = refresh()
        })
    }

    /**
     * init data, then get data
     */
    private fun initData() = getData(false)

    /**
     * refresh-> get data
     */
    private fun refresh() = getData(true)

    /**
     * gen mine page pre-data
     */
    private fun genMinePageInitData(): ArrayList<JsonObject> {
        // Rows are told apart only by itemType; 2 is left out here and is only inserted by
        // addRemindItem.
        return arrayListOf<JsonObject>().apply {
            add(JsonObject().apply { addProperty("itemType", 0) })
            add(JsonObject().apply { addProperty("itemType", 1) })
            add(JsonObject().apply { addProperty("itemType", 3) })
            add(JsonObject().apply { addProperty("itemType", 4) })
            add(JsonObject().apply { addProperty("itemType", 5) })
        }
    }

    /**
     * get data
     */
    private fun getData(isRefresh: Boolean) {
        // With no user, the login flow opens instead of a request, and a running pull-to-refresh
        // is not ended.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        // Request body is built by string interpolation, so a null account or member account is
        // sent as the text null.
        val structureJson = "{'account' : '${userInfo.account}', 'memberAccount' : '${userInfo.hsMemberAccount}'}"
        // On error or network failure only the refresh state is closed (errorType 1 adds a toast);
        // on success the first result object supplies the asset info, userGrade and
        // unreadInmailCount, and the updated user is written back before updateData(false)
        // redraws. The false skips a second inmail/version request because the count came with
        // this response.
        WebRequest.post(structureJson, "uc/getUserMineData", onError = { errorType, msg ->
            if (isRefresh) srlMain?.endRefresh(false)
            // 1: the fund account has not been opened yet
            if (errorType == 1) R.string.pleaseOpenFundAccountFirst.toast(commonContext)
        }, onNetError = {
            if (isRefresh) srlMain?.endRefresh(false)
        }, onSuccess = {
            AppApplication.instance.updateAssetInfo(it[0].jsonObjectValue())
            userInfo.grade = it[0].jsonObjectValue().intValue("userGrade")
            AppApplication.instance.userInfo = userInfo
            updateInmail(it[0].jsonObjectValue().intValue("unreadInmailCount"))
            updateData(false)
            if (isRefresh) srlMain?.endRefresh(true)
        })
    }

    /**
     * only update data
     */
    private fun updateData(needUpdateUnreadInmailCountAndNewVersion: Boolean) {
        // Refreshes the header, name and grade from the cached user without contacting the server
        // unless the flag is true.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        sdvHead?.let { AppApplication.instance.setUserHeader(sdvHead, false) }
        // With an empty name the masked phone is shown; otherwise the masked name.
        tvName?.text = if (userInfo.name.isEmpty()) userInfo.phone.toHidePhone() else userInfo.name.toHideName()
        val userGradeDisplayName = userInfo.getUserGradeDisplayName()
        // An empty grade display name hides tvGrade with GONE, so it takes no space.
        tvGrade?.visibility = if (userGradeDisplayName.isEmpty()) View.GONE else View.VISIBLE
        tvGrade?.text = userGradeDisplayName
        // Rebinds every row so the adapter picks up any changed user or asset state.
        dataAdapter.notifyDataSetChanged()
        // Only the onResume path passes true; getData passes false.
        if (needUpdateUnreadInmailCountAndNewVersion) {
            updateUnreadInmailCountAndNewVersion(userInfo.account, userInfo.hsMemberAccount)
        }
    }

    /**
     * update items
     */
    private fun updateItems() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        // The check runs after CommonUtil.delay(1.2f) and uses the userInfo captured now, not one
        // read when the delay ends.
        CommonUtil.delay(1.2f) {
            userInfo.getUserUndoneSteps()?.let {
                // The last step is ignored: [1,1,0,1,0] keeps a 0 among the first four, so the
                // remind row is added; [1,1,1,1,0] has none, so it is removed. A null step list
                // also removes it.
                if (it.dropLast(1).filter { it == 0 }.isEmpty()) removeRemindItem() else addRemindItem()
            } ?: removeRemindItem()
        }
    }

    /**
     * add remind item
     */
    private fun addRemindItem() {
        // Inserts only when the list still has its five base rows and index 2 is not already
        // itemType 2, so repeated calls add at most one remind row.
        if (dataAdapter.data.size == 5 && dataAdapter.data[2].intValue("itemType") != 2) {
            dataAdapter.data.add(2, JsonObject().apply { addProperty("itemType", 2) })
            dataAdapter.notifyItemInserted(2)
        }
    }

    /**
     * remove remind item
     */
    private fun removeRemindItem() {
        // Mirror of addRemindItem: removes only when six rows exist and index 2 is the itemType 2
        // row, so calls with no remind row do nothing.
        if (dataAdapter.data.size == 6 && dataAdapter.data[2].intValue("itemType") == 2) {
            dataAdapter.data.removeAt(2)
            dataAdapter.notifyItemRemoved(2)
        }
    }

    /**
     * get unread inmail count and get new version
     */
    private fun updateUnreadInmailCountAndNewVersion(account: String?, hsMemberAccount: String?) {
        // Both follow-up requests are cancelled first, so quick repeat resumes do not stack
        // duplicate responses.
        WebRequest.cancel("https://uc.example/AppBackstage/li/getUnreadInmailCountAndNewVersion")
        WebRequest.cancel("https://uc.example/AppBackstage/uc/getUserAssetData")
        // Runs after CommonUtil.delay(0.6f). On success it updates the inmail badge, hands the
        // response to checkUpdate only when the host is LoginMainActivity, and then requests asset
        // data, so the two calls always run in that order.
        updateTask = CommonUtil.delay(0.6f) {
            WebRequest.post("{'account' : '$account', 'versionCode' : '${PackageUtil.getVersionCode(commonContext)}', 'type' : '0', 'toNewest' : '0'}", "li/getUnreadInmailCountAndNewVersion", onSuccess = {
                updateInmail(it[0].jsonObjectValue().intValue("unreadInmailCount"))
                (activity as? LoginMainActivity)?.let { host ->
                    AppApplication.instance.checkUpdate(it[0].jsonObjectValue(), host, fragmentManager)
                }
                updateUserAssetData(account, hsMemberAccount)
            })
        }
    }

    /**
     * update user asset data
     */
    internal fun updateUserAssetData(account: String?, hsMemberAccount: String?) {
        // Also called from onActivityResult; on success the stored asset info is replaced and all
        // rows rebind. Errors are not handled here.
        WebRequest.post("{'account' : '$account', 'memberAccount' : '$hsMemberAccount'}", "uc/getUserAssetData", onSuccess = {
            AppApplication.instance.updateAssetInfo(it[0].jsonObjectValue())
            dataAdapter.notifyDataSetChanged()
        })
    }

    /**
     * ask the user to transfer, then start bind pingan activity
     */
    private fun startUserActivePage(userInfo: UserInfo) {
        // No dialog appears if the fragment has no fragmentManager, for example when detached.
        fragmentManager?.let { fm ->
            AppApplication.instance.generateCiDialog(getString(R.string.canNotUseShortCutAnyMore), getString(R.string.thanksForYourForgive), getString(R.string.gotoTransfer), getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                override fun onConfirmButton() {
                    val bankCardNumber = userInfo.userHsInfo?.bankCardInfo?.cardNumber
                    // A missing card number shows an error snackbar and the bind page is not
                    // opened.
                    if (bankCardNumber.isNullOrEmpty()) {
                        Snacky.builder().setView(srvMain).setText(R.string.bankCardNumberIsMissing).error().show()
                        return
                    }
                    // Request code 3000 sends the result back to onActivityResult, which calls
                    // updateCardInfo.
                    startActivityForResult(Intent(commonContext, BindPingAnChannelActivity::class.java).putExtra("bankCardNumber", bankCardNumber), 3000)
                }
            }).show(fm)
        }
    }

    /**
     * update card info
     */
    private fun updateCardInfo() {
        // Does nothing if no user or fragmentManager exists. Only the first element of
        // bankAccountBo is read, and a non-empty bankCard counts as a successful transfer.
        AppApplication.instance.userInfo?.let { userInfo ->
            fragmentManager?.let { fm ->
                WebRequest.hsGet("{'fundAccount' : '${userInfo.hsFundAccount}', 'channel' : 'QueryBankBindRequest'}", fm, srvMain, onSuccess = {
                    val bankAccountBoArray = it.jsonArrayValue("bankAccountBo")[0].jsonObjectValue()
                    if (bankAccountBoArray.stringValue("bankCard").isNotEmpty()) {
                        // Stores the new card info before the success dialog, so later checks see
                        // the updated card.
                        AppApplication.instance.updateBankCardInfo(bankAccountBoArray)
                        AppApplication.instance.generateCiDialog(getString(R.string.tranTransferSuccess), confirm = getString(R.string.iKnow)).show(fm)
                    } else {
                        // An empty bankCard field is reported as a failed transfer.
                        Snacky.builder().setView(srvMain).setText(R.string.tranTransferFailed).error().show()
                    }
                })
            }
        }
    }

    /**
     * do some special
     */
    internal fun doSomeSpecial() {
        // The header view moves with tY; at tY = -100 it is drawn 100 px higher.
        cbvMain?.translationY = tY
        when {
            tY >= 0f -> {
                tbTitle?.background?.mutate()?.alpha = 0
                sdvHead?.alpha = 0f
                llUser?.alpha = 0f
            }
            // Within the 255 px band alpha follows the offset: tY = -51 gives background alpha 51
            // of 255, and sdvHead and llUser alpha 51/255 = 0.2.
            tY < 0f && tY > -255f -> {
                val afV = -tY
                tbTitle?.background?.mutate()?.alpha = afV.toInt()
                sdvHead?.alpha = afV / 255
                llUser?.alpha = afV / 255
            }
            else -> {
                // Past -255 the values are clamped to fully opaque, so the drawable alpha never
                // exceeds 255 and view alpha never exceeds 1.
                tbTitle?.background?.mutate()?.alpha = 255
                sdvHead?.alpha = 1f
                llUser?.alpha = 1f
            }
        }
    }

    /**
     * ==============================================================================================
     *
     * user account behaviour
     *
     * ==============================================================================================
     */

    /**
     * open account page
     */
    fun openAccountInfoPage() {
        // The double-tap guard comes first, so a rapid second tap does nothing at all, not even
        // the login prompt.
        if (CommonUtil.isFastDoubleClick()) return
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        startActivity(Intent(commonContext, AccountInfoActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open member page
     */
    fun openMemberCenterPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // checkUserUndoneSteps returns a nullable result: null opens the login flow (with false),
        // false stops quietly, and only true continues.
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity, false)
            return
        } else if (!isLogin) return
        val userInfo = AppApplication.instance.userInfo
        // A second null check after checkUserUndoneSteps covers a user that is still missing at
        // this point.
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(commonContext)
            return
        }
        // The stored member center URL is used when set; an empty preference falls back to the
        // built-in address.
        var memberUrl = AppApplication.instance.preference.memberCenterUrl
        if (memberUrl.isEmpty()) memberUrl = "https://mall.example/integralmall-front/index"
        var recordUrl = "https://uc.example/site/rights/history.html"
        val params = userInfo.urlParameters
        if (params.isNotEmpty()) {
            // The separator depends on whether the URL already has a query: with none and params
            // a=1 the result ends in ?a=1, with one it ends in &a=1. An empty params string leaves
            // both URLs unchanged.
            memberUrl += "${(if (memberUrl.contains("?")) '&' else '?')}$params"
            recordUrl += "${(if (recordUrl.contains("?")) '&' else '?')}$params"
        }
        startActivity(Intent(commonContext, MemberCenterActivity::class.java).putExtra("mUrl", memberUrl).putExtra("rUrl", recordUrl).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open user asset page
     */
    fun openUserAssetPage() {
        // Same gate and mask as openMemberCenterPage, without the extra userInfo check.
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity, false)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, MyAssetActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open fill money page
     */
    fun openFillMoneyPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // A stricter mask than most entries here: the first four positions are 1, as in
        // openWithdrawPage.
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 1, 1, 1, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity, false)
            return
        } else if (!isLogin) return
        // A card that still needs activation shows the transfer dialog instead of the fill page.
        AppApplication.instance.userInfo?.let {
            if (it.userHsInfo?.bankCardInfo?.isNeedActive == true) {
                startUserActivePage(it)
                // The labelled return leaves openFillMoneyPage itself, not only the let block, so
                // openFillMoneyPage on AppApplication is not reached.
                return@openFillMoneyPage
            }
        }
        AppApplication.instance.openFillMoneyPage(activity as BaseActivity, true)
    }

    /**
     * open withdraw money page
     */
    fun openWithdrawPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 1, 1, 1, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity, false)
            return
        } else if (!isLogin) return
        AppApplication.instance.userInfo?.let {
            if (it.userHsInfo?.bankCardInfo?.isNeedActive == true) {
                startUserActivePage(it)
                return@openWithdrawPage
            }
        }
        // Unlike openFillMoneyPage, this passes the fragment instead of the activity.
        AppApplication.instance.openWithdrawPage(this@LiMineFragment, true)
    }

    /**
     * main action
     *
     * 0 -> real user info
     * 1 -> bind bank card
     * 2 -> set pay password
     * 3 -> complete risk evaluate
     * 4 -> qualify user
     * else -> finance page
     */
    fun onRemindBtnOperateClickHandler(operateIndex: Int) {
        if (CommonUtil.isFastDoubleClick()) return
        // Any index outside 0 to 4, including negatives, opens the finance page.
        when (operateIndex) {
            0 -> AppApplication.instance.openRealInfoCheckFlow(activity as BaseActivity)
            1 -> AppApplication.instance.openBindCardPage(activity as BaseActivity)
            2 -> AppApplication.instance.openSetPayPasswordPage(activity as BaseActivity)
            3 -> AppApplication.instance.openRiskEvaluateFlow(activity as BaseActivity)
            4 -> AppApplication.instance.openQualifyUserFlow(activity as BaseActivity)
            else -> AppApplication.instance.openFinancePage(activity as BaseActivity)
        }
    }

    /**
     * open my buy page
     */
    fun openMyBuyPage() {
        // This entry and the similar ones below call openLoginFlow without the false argument that
        // openMemberCenterPage, openUserAssetPage, openFillMoneyPage and openWithdrawPage pass.
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, BuyOnlineProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open my hold page
     */
    fun openMyHoldPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, HoldOnlineProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open contract page
     */
    fun openMyContractPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, ContractOnlineProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open my transfer page
     */
    fun openMyTransferPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, MyTransferOnlineProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open appointment records page
     */
    fun openAppointmentPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, AppointmentRecordsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open payback page
     */
    fun openPayBackCalendarPage() {
        if (CommonUtil.isFastDoubleClick()) return
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 0, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, PayBackCalendarActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open special page
     */
    fun openSpecialProductPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // The only entry here whose mask is 1 at the fourth position.
        var isLogin = AppApplication.instance.checkUserUndoneSteps(activity as BaseActivity, intArrayOf(1, 0, 0, 1, 0), true)
        if (isLogin == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        } else if (!isLogin) return
        startActivity(Intent(commonContext, SpecialProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open honor product page
     */
    fun openMyHonorPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // Honor, invite and feedback pages check only that a user exists, not the undone steps.
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        startActivity(Intent(commonContext, MyHonorProductActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open help page
     */
    fun openHelpCenterPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // Needs no login; the help page is opened with sharing turned off.
        startActivity(Intent(commonContext, WebKitActivity::class.java).putExtra("url", "https://uc.example/site/instruction/HelpCenter.html").putExtra("titleStr", getString(R.string.helpCenter)).putExtra("share", false))
    }

    /**
     * open invite friend page
     */
    fun openInviteFriendsPage() {
        if (CommonUtil.isFastDoubleClick()) return
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        startActivity(Intent(commonContext, InviteFriendsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * open about page
     */
    fun openKownJQLCPage() {
        if (CommonUtil.isFastDoubleClick()) return
        // The app name serves as both the page title and the share description; sharing is turned
        // on here.
        val name = commonContext.getString(R.string.apkName)
        startActivity(Intent(commonContext, WebKitActivity::class.java).putExtra("url", "https://uc.example/site/about/aboutUs.html").putExtra("titleStr", name).putExtra("desc", name).putExtra("subDesc", commonContext.getString(R.string.aboutUsDescription)).putExtra("share", true))
    }

    /**
     * open feedback page
     */
    fun openFeedbackPage() {
        if (CommonUtil.isFastDoubleClick()) return
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(activity as BaseActivity)
            return
        }
        startActivity(Intent(commonContext, FeedbackActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * update inmail and dot hint
     */
    fun updateInmail(count: Int) {
        // A count of 0 or below hides the badge with INVISIBLE, so it keeps its layout space; its
        // text is still set.
        tvUnreadInmail?.visibility = if (count > 0) View.VISIBLE else View.INVISIBLE
        // Two digits or more are capped: 12 shows "9+", 3 shows "3".
        tvUnreadInmail?.text = if (count > 9) "9+" else count.toString()
        // The host's dot at index 3 follows the same count > 0 rule; nothing happens when the host
        // is another activity.
        if (activity is LoginMainActivity) (activity as LoginMainActivity).showOrHideDot(3, count > 0)
    }
}
