/*
 * Loads one contract's details from the server by its contract code, shows them, and decides
 * whether the contract can be put up for transfer. onCreate reads four intent extras, then starts
 * a pull-to-refresh whose listener calls getData; getData stores the response in detail, and
 * updateViews renders it. The click handlers later read the same detail object. The transfer
 * decision sets both the button state and the reason text that the rules dialog repeats. The
 * permissionGrant flag, set by the storage permission callbacks, decides whether the confirm
 * letter page may open, and granting permission also starts X5 web core setup.
 */
package com.zalvoto.zqfaeandroid.ui.activity.mine

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.transfer.HangOnlineProductForSellActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxConfirmLetterActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.bigDecimalValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.sdk.QbSdk
import kotlinx.android.synthetic.main.contract_detail_activity.*

class ContractDetailActivity : BaseActivity() {
    // Transfer state seen at the previous render. updateViews compares it with the new state so
    // the banner animation runs only when the state changes, not on every refresh.
    private var isTransferred = false

    // Rationale that continues the permission request straight away, without showing the user an
    // explanation first.
    private val rationale by lazy { Rationale { _, _, executor -> executor.execute() } }
    // True only after storage permission has been granted. openConfirmLetterPage checks it, and
    // onPermissionDenied resets it to false.
    private var permissionGrant = false

    // Latest server response. It stays an empty JsonObject until the first successful fetch, so a
    // handler tapped before then reads empty values.
    private var detail = JsonObject()

    // Copied from the intent in initData. All four must be non-empty, or the page closes with an
    // error toast.
    private var productName = ""
    private var productCode = ""
    private var productShortName = ""
    private var contractCode = ""

    // The order matters: views and listeners must exist before initData starts the refresh,
    // because the refresh listener calls getData, which writes into those views.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contract_detail_activity)
        initTitle()
        initViews()
        initData()
        initPermission()
    }

    // Runs on return from the settings screen that onPermissionDenied opens with request code
    // 2000. Permission is rechecked here because the user may have changed it in settings.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2000) {
            if (AndPermission.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                onPermissionGranted()
            } else {
                // Passing false records the denial without showing the settings dialog again right
                // after the user leaves settings.
                onPermissionDenied(false)
            }
        }
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.contractDetail)
        itvLeft.setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        // Stays disabled until updateViews has evaluated the transfer rules, so no transfer can
        // start from a page that has not loaded.
        btnTransfer.isEnabled = false
        //下拉刷新监听
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        llPayBackPlan.setOnClickListener {
            // Each handler ignores taps that CommonUtil.isFastDoubleClick flags, so a double tap
            // cannot open a page twice.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onPayBackPlanClickHandler()
        }
        llTransferDetail.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onTransferDetailClickHandler()
        }
        llProductDetail.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onProductDetailClickHandler()
        }
        llConfirmLetter.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onConfirmLetterClickHandler()
        }
        llTransferRule.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onTransferRuleClickHandler()
        }
        btnTransfer.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            onTransferClickHandler()
        }
    }

    private fun initData() {
        productName = intent.getStringExtra("productName") ?: ""
        productCode = intent.getStringExtra("productCode") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""
        if (productName.isNotEmpty() && productCode.isNotEmpty() && productShortName.isNotEmpty() && contractCode.isNotEmpty()) {
            // The last argument is false here. Both null and false close the page, and only any
            // other result lets loading continue.
            val needLogin = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false)
            when (needLogin) {
                null -> {
                    finish()
                    return
                }
                false -> {
                    finish()
                    return
                }
                else -> {
                }
            }
            // Shows the intent values at once, so the header has text before the network answer
            // arrives.
            tvContractCode.text = contractCode
            tvProductName.text = productShortName
            // Starts the refresh from code. The refresh listener then calls refresh, which calls
            // getData.
            srlMain?.codeBeginRefreshing()
        } else {
            R.string.pageInitArgumentsError.toast(this)
            finish()
        }
    }

    private fun initPermission() {
        // Runs on every open. Both outcomes only update permissionGrant, because show is false, so
        // no dialog appears at startup.
        AndPermission.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(rationale)
                .onGranted {
                    onPermissionGranted()
                }.onDenied {
                    onPermissionDenied(false)
                }.start()
    }

    /**
     * 下拉刷新
     */
    private fun refresh() {
        getData()
    }

    /**
     * 获取数据
     */
    private fun getData() {
        // The request body is a JSON object that holds only the contract code, for example
        // {"contractCode":"C1"}.
        val params = JsonObject()
        params.addProperty("contractCode", contractCode)
        // On success, the first element of the returned data becomes detail. Every outcome ends
        // the refresh animation, passing true only on success.
        WebRequest.post(params.toString(), "cr/getOnlineContractDetail",
                onSuccess = { data ->
            detail = data[0].jsonObjectValue()
            updateViews()
            srlMain?.endRefresh(true)
        }, onError = { _, _ ->
            srlMain?.endRefresh(false)
        }, onNetError = {
            srlMain?.endRefresh(false)
        })
    }

    private fun updateViews() {
        // Labels come from product.attrName, and values come from product and contract. The two
        // createDate strings are parsed and reformatted as yyyy-MM-dd.
        val product = detail.jsonObjectValue("product")
        val contract = detail.jsonObjectValue("contract")
        val productAttrName = product.jsonObjectValue("attrName")
        tvContractCodeInfo.text = "${productAttrName.stringValue("contractNumberShort")}："
        tvContractDateInfo.text = productAttrName.stringValue("contractDate")
        tvContractDateInfo1.text = productAttrName.stringValue("contractDate")
        tvLeftDayInfo.text = String.format(getString(R.string.dayWithBrFormatStr), productAttrName.stringValue("leftPeriod"))
        tvProductNameInfo.text = productAttrName.stringValue("productName")
        tvHoldAmountInfo.text = String.format(getString(R.string.moneyWithBrFormatStr), productAttrName.stringValue("holdAmount"))
        tvExpectRateInfo.text = productAttrName.stringValue("expectRateShort")
        tvContractAmountInfo.text = String.format(getString(R.string.moneyWithBrFormatStr), productAttrName.stringValue("contractAmount"))
        tvPayBackPlan.text = productAttrName.stringValue("payPlan")
        tvTransferDetail.text = productAttrName.stringValue("transferDetail")
        tvProductDetail.text = productAttrName.stringValue("productDetail")
        tvLeftDay.text = product.intValue("lastPeriodDays").toString()
        tvContractDate.text = contract.stringValue("createDate").toDateObj().toDateStr("yyyy-MM-dd")
        tvContractDate1.text = contract.stringValue("createDate").toDateObj().toDateStr("yyyy-MM-dd")
        tvHoldAmount.text = NumberUtil.format(contract.stringValue("tradeNum"))
        tvContractAmount.text = NumberUtil.format(contract.stringValue("tradeAmount"))
        tvExpectRate.text = getString(R.string.rateFormatStr).format(NumberUtil.formatRate(contract.stringValue("contractRate")))

        // Decision tree: the product must be in startRuning, allow transfer, have transStatus
        // normal, have held enough work days, meet the start amount, and not be on a confirm day.
        // Example: running product, isTransfer true, status normal, holdEnoughWorkDays true,
        // tradeNum 500 against startAmount 1000 gives false with the below-start-amount reason.
        val transferEnable = product.booleanValue("isTransfer")
        // This default reason is kept only when holdEnoughWorkDays is false. Every other failing
        // branch overwrites it.
        var reason = getString(R.string.contractHoldDaysNotEnough)
        val transStatus = contract.stringValue("transStatus")
        val canTransfer = when {
            // compareTo with ignoreCase true matches regardless of letter case, so "STARTRUNING"
            // also counts as running.
            product.stringValue("productCycleStatus").compareTo("startRuning", true) == 0 -> when {
                transferEnable -> when {
                    // Any status other than normal blocks transfer before the holding days are
                    // checked. For example, "transfering" sets the already-put-up reason, and an
                    // unknown status sets the status-error reason.
                    transStatus.compareTo("normal", true) != 0 -> {
                        reason = if (transStatus.compareTo("transfering", true) == 0) getString(R.string.contractAlreadyPutUp)
                        else if (transStatus.compareTo("transfered", true) == 0) getString(R.string.contractSoldOut)
                        else getString(R.string.contractTransStatusError)
                        false
                    }
                    contract.booleanValue("holdEnoughWorkDays") -> when {
                        // BigDecimal comparison avoids floating-point rounding. A tradeNum equal
                        // to startAmount passes.
                        contract.bigDecimalValue("tradeNum") < product.bigDecimalValue("startAmount") -> {
                            reason = getString(R.string.contractTradeNumIsBelowStartAmount)
                            false
                        }
                        contract.booleanValue("todayIsProductConfirmDay") -> {
                            reason = getString(R.string.contractTodayIsProductConfirmDay)
                            false
                        }
                        else -> true
                    }
                    else -> false
                }
                else -> {
                    reason = getString(R.string.contractProductCanNotTransfer)
                    false
                }
            }
            else -> {
                reason = getString(R.string.contractStatusCannotTransfer)
                false
            }
        }
        // Only the single path that reaches else -> true enables the button. Every other path
        // disables it and shows the current-cannot-transfer label.
        btnTransfer.isEnabled = canTransfer
        btnTransfer.setText(if (canTransfer) getString(R.string.contractHangOnTransfer) else getString(R.string.contractCurrentCanNotTransfer))
        if (canTransfer) {
            tvTransferRuleInfo.text = getString(R.string.contractCurrentCanHangOnTransfer)
            tvTransferRuleInfo.setTextColor(ContextCompat.getColor(this, R.color.textColorLight))
        } else {
            // The reason stays in tvTransferRuleInfo, and onTransferRuleClickHandler reads it back
            // from there for its dialog.
            tvTransferRuleInfo.text = reason
            tvTransferRuleInfo.setTextColor(ContextCompat.getColor(this, R.color.primaryDark))
        }

        val nowTransferred = transStatus.compareTo("transfered", true) == 0
        // A transferred contract swaps the info block for the date block, and the pay-back plan
        // row for the transfer-detail row. INVISIBLE keeps the layout space, while GONE removes
        // it.
        if (nowTransferred) {
            llContractInfo.visibility = View.INVISIBLE
            llContractDate.visibility = View.VISIBLE
            llPayBackPlan.visibility = View.GONE
            dlPayBackPlan.visibility = View.GONE
            llTransferDetail.visibility = View.VISIBLE
            dlTransferDetail.visibility = View.VISIBLE
        } else {
            llContractInfo.visibility = View.VISIBLE
            llContractDate.visibility = View.INVISIBLE
            llPayBackPlan.visibility = View.VISIBLE
            dlPayBackPlan.visibility = View.VISIBLE
            llTransferDetail.visibility = View.GONE
            dlTransferDetail.visibility = View.GONE
        }

        // When the state flips, tvTransfered slides between 0 and -32dp over 600 ms after a 1900
        // ms delay, while vCover fades out or in. On the first load of a transferred contract,
        // isTransferred is still false, so the slide-in plays.
        if (isTransferred != nowTransferred) {
            if (isTransferred) {
                val animator = ValueAnimator.ofFloat(-ScreenUtil.dp2px(this, 32f), 0f)
                animator.duration = 600
                animator.interpolator = OvershootInterpolator(1.6f)
                animator.addUpdateListener {
                    tvTransfered.translationY = it.animatedValue as Float
                    vCover.alpha = 1 - it.animatedFraction
                }
                animator.startDelay = 1900
                animator.start()
            } else {
                val animator = ValueAnimator.ofFloat(0f, -ScreenUtil.dp2px(this, 32f))
                animator.duration = 600
                animator.interpolator = OvershootInterpolator(1.6f)
                animator.addUpdateListener {
                    tvTransfered.translationY = it.animatedValue as Float
                    vCover.alpha = it.animatedFraction
                }
                animator.startDelay = 1900
                animator.start()
            }
            // Updated at once rather than when the animation ends, so a refresh during the delay
            // does not queue the same animation again.
            isTransferred = nowTransferred
        }

        // The confirm letter row appears only after the server reports the letter as generated.
        if (contract.booleanValue("hasGenerateConfirmLetter")) {
            dlConfirmLetter.visibility = View.VISIBLE
            llConfirmLetter.visibility = View.VISIBLE
        } else {
            dlConfirmLetter.visibility = View.GONE
            llConfirmLetter.visibility = View.GONE
        }
    }

    private fun onPayBackPlanClickHandler() {
        // The last argument is true here. null opens the login flow, and false just returns while
        // the user stays on this page.
        val needLogin = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        when (needLogin) {
            null -> {
                AppApplication.instance.openLoginFlow(this, false)
                return
            }
            false -> {
                return
            }
            else -> {
            }
        }

        // Reads whatever detail holds, so a tap before the first load sends empty values.
        val product = detail.jsonObjectValue("product")
        val contract = detail.jsonObjectValue("contract")

        val intent = Intent(this, PayBackPlanActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("titleStr", product.jsonObjectValue("attrName").stringValue("payPlan"))
        intent.putExtra("contractCode", contractCode)
        intent.putExtra("contractAmount", contract.stringValue("tradeNum"))
        // The pay plan array goes across as a JSON string, because an intent cannot carry a
        // JsonArray directly.
        intent.putExtra("payBackPlan", contract.jsonArrayValue("contractPayPlan").toString())
        startActivity(intent)
    }

    private fun onTransferDetailClickHandler() {
        val needLogin = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        when (needLogin) {
            null -> {
                AppApplication.instance.openLoginFlow(this, false)
                return
            }
            false -> {
                return
            }
            else -> {
            }
        }

        val intent = Intent(this, MyTransferredOnlineProductDetailActivity::class.java)
        intent.putExtra("contractCode", contractCode)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun onProductDetailClickHandler() {
        // Uses only the intent values, so it works even before detail has loaded and without a
        // login check.
        AppApplication.instance.openProductDetailPage(this, productName, productShortName, productCode, true)
    }

    private fun onConfirmLetterClickHandler() {
        // Requires only a logged-in user, not the step check that the other handlers use.
        val user = AppApplication.instance.getUserInfo()
        when (user) {
            null -> {
                AppApplication.instance.openLoginFlow(this, false)
                return
            }
            else -> {
            }
        }

        val contract = detail.jsonObjectValue("contract")
        if (contract.booleanValue("hasGenerateConfirmLetter")) {
            val confirmLetter = contract.jsonObjectValue("confirmLetter")
            openConfirmLetterPage(user.account, confirmLetter.stringValue("contractNo"))
        } else {
            // Reached when the letter flag is false in the current detail, for example when detail
            // is still empty.
            R.string.confirmLetterHasNotGeneratePleaseTryLater.toast(this)
        }
    }

    private fun onTransferRuleClickHandler() {
        // The dialog shows whatever tvTransferRuleInfo currently holds, either the can-transfer
        // text or the last failure reason.
        AppApplication.instance.generateCiDialog(getString(R.string.transferAllRules),
                tvTransferRuleInfo.text.toString(), getString(R.string.iKnow)
        ).show(this.supportFragmentManager)
    }

    private fun onTransferClickHandler() {
        // The button is enabled only when canTransfer was true at the last render, but the login
        // state is checked again at tap time.
        val needLogin = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), true)
        when (needLogin) {
            null -> {
                AppApplication.instance.openLoginFlow(this, false)
                return
            }
            false -> {
                return
            }
            else -> {
            }
        }

        val contract = detail.jsonObjectValue("contract")
        val intent = Intent(this, HangOnlineProductForSellActivity::class.java)
        intent.putExtra("productName", productName)
        intent.putExtra("productCode", productCode)
        intent.putExtra("productShortName", productShortName)
        intent.putExtra("contractCode", contractCode)
        intent.putExtra("contractNum", contract.stringValue("tradeNum"))
        intent.putExtra("contractAmount", contract.stringValue("tradeAmount"))
        // realHoldDays is sent as an Int, unlike the amount extras, which are sent as strings.
        intent.putExtra("realHoldDays", contract.intValue("contractHoldDays"))
        intent.putExtra("contractPayedIncome", contract.stringValue("contractPayedIncome"))
        startActivity(intent)
    }

    private fun openConfirmLetterPage(account: String?, contractNo: String?) {
        // Without permission, this shows the settings dialog instead of opening the letter page.
        if (permissionGrant) {
            val intent = Intent(this, AxConfirmLetterActivity::class.java)
            intent.putExtra("account", account)
            intent.putExtra("contractNo", contractNo)
            intent.putExtra("titleStr", getString(R.string.productConfirmLetter))
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            onPermissionDenied(true)
        }
    }

    // With show false, it only records the denial. With show true, it also offers to open the
    // settings.
    private fun onPermissionDenied(show: Boolean) {
        permissionGrant = false
        if (!show) {
            return
        }

        AppApplication.instance.generateCiDialog(getString(R.string.canNotAccessStorage),
                getString(R.string.grantStoragePermission2Zqfae),
                getString(R.string.toSet), getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
            override fun onConfirmButton() {
                // Opens the app's permission settings. The result comes back in onActivityResult
                // under request code 2000.
                AndPermission.permissionSetting(this@ContractDetailActivity).execute(2000)
            }
        }).show(this.supportFragmentManager)
    }

    private fun onPermissionGranted() {
        // The flag is set before X5 init starts, so a confirm letter tap works even while setup is
        // still running. Setup runs again on each grant, both in onCreate and on return from
        // settings.
        permissionGrant = true
        //非WiFi网络下也允许下载TBS内核
        QbSdk.setDownloadWithoutWifi(true)
        //首次使用时初始化X5
        QbSdk.setNeedInitX5FirstTime(true)
        //TBS预初始化
        QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
            }

            // Only logs whether view init succeeded, and onCoreInitFinished does nothing, so a
            // failed X5 init does not block the page.
            override fun onViewInitFinished(p0: Boolean) {
                Log.d("TBS-GF", "TBS X5 onViewInitFinished is $p0 In ContractDetailActivity")
            }
        })
    }
}
