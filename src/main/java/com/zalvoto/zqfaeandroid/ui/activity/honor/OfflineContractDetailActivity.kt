/*
 * Shows the details of one offline contract named by intent extras, and links from it to the
 * repayment plan, the product page, the confirmation letter and a signable contract. onCreate
 * checks the extras and the login, fills the header fields and starts the pull refresh; its
 * listener posts the contract code to the server and stores the first element of the reply in
 * detail. updateViews renders detail, and every click handler reads detail again, so each works
 * from the last successful load. The storage permission result is kept in permissionGrant, which
 * gates both document pages; granting also starts the X5 web engine setup.
 */
package com.zalvoto.zqfaeandroid.ui.activity.honor

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.permission.AndPermission
import com.zalvoto.zqfaeandroid.component.permission.Rationale
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.mine.PayBackPlanActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxConfirmLetterActivity
import com.zalvoto.zqfaeandroid.ui.activity.web.AxContractActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateObj
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.tencent.smtt.sdk.QbSdk
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.offline_contract_detail_activity.*
import java.util.Date

class OfflineContractDetailActivity : HonorBaseActivity() {
    /**
     * Transfer state as last rendered by updateViews. It starts false, so a first load of an
     * untransferred contract plays no animation, while a transferred one animates the badge into
     * place.
     */
    private var isTransferred: Boolean = false
    /**
     * Written only by onPermissionGranted and onPermissionDenied. It stays false until one of them
     * runs, so an early click on a document row shows the settings dialog.
     */
    private var permissionGrant: Boolean = false
    /**
     * Holds the first element of the last successful response and stays an empty object until one
     * arrives. Failed loads leave it untouched.
     */
    private var detail: JsonObject = JsonObject()

    private var productName: String = ""
    private var productCode: String = ""
    private var productShortName: String = ""
    private var contractCode: String = ""

    /**
     * Continues the permission request at once through the executor, without showing the user any
     * explanation first.
     */
    private val rationale: Rationale by lazy { Rationale { _, _, executor -> executor.execute() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.offline_contract_detail_activity)

        initTitle()
        initViews()
        initData()
        initPermission()
    }

    /**
     * Request 1000 comes from openAxContractPage, and only a result of 1000 from that page reloads
     * the contract. Request 2000 comes from the settings screen opened by the denial dialog. The
     * check is repeated there, and a denial passes fromOnClick false so the dialog does not
     * reopen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == 1000 && resultCode == 1000 -> {
                srlMain?.codeBeginRefreshing()
            }

            requestCode == 2000 -> {
                if (AndPermission.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    onPermissionGranted()
                } else {
                    onPermissionDenied(fromOnClick = false)
                }
            }

            else -> {
                //do nothing
            }
        }
    }

    private fun initTitle() {
        setTitleBarAppearancee(tbTitle)

        tvTitle.text = getString(R.string.contractDetail)

        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        srlMain?.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })

        // Every row click first drops rapid repeats through isFastDoubleClick, so a double tap
        // cannot open the same page twice.
        llPayBackPlan.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            onPayBackPlanClickHandler()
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

        llContract.setOnClickListener {
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            onContractClickHandler()
        }
    }

    /**
     * All four extras are required. A missing extra becomes an empty string, and any empty one
     * shows an error toast and closes the page before any request is made.
     */
    private fun initData() {
        productName = intent.getStringExtra("productName") ?: ""
        productCode = intent.getStringExtra("productCode") ?: ""
        productShortName = intent.getStringExtra("productShortName") ?: ""
        contractCode = intent.getStringExtra("contractCode") ?: ""

        if (productName.isEmpty() || productCode.isEmpty() || productShortName.isEmpty() || contractCode.isEmpty()) {
            R.string.pageInitArgumentsError.toast(this)
            finish()
            return
        }

        // A logged-in user is required here. The click handlers still re-check it, because they
        // open the login flow rather than closing the page.
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        tvContractCode.text = contractCode
        tvProductName.text = productShortName

        // Called only after both checks pass and the header fields hold the extras. The first load
        // then comes through the refresh listener set in initViews.
        srlMain?.codeBeginRefreshing()
    }

    private fun initPermission() {
        // Both outcomes go to the same handlers that onActivityResult uses after the settings
        // screen, with fromOnClick false, so startup never shows the dialog.
        AndPermission.with(this)
                .permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale(rationale)
                .onGranted { onPermissionGranted() }
                .onDenied { onPermissionDenied(fromOnClick = false) }
                .start()
    }

    private fun refresh() {
        getData()
    }

    private fun getData() {
        // The body is a single-quoted JSON-like string built by interpolating contractCode. Only
        // success replaces detail and ends the refresh with true. Server errors and network errors
        // both end it with false.
        WebRequest.post("{'contractCode' : '$contractCode'}", "cr/getOfflineContractDetail", onSuccess = { data ->
            detail = data[0].jsonObjectValue()

            updateViews()

            srlMain?.endRefresh(true)
        }, onError = { _, _ ->
            srlMain?.endRefresh(false)
        }, onNetError = { _ ->
            srlMain?.endRefresh(false)
        })
    }

    /**
     * Labels come from product.attrName and values from contract and product. Both date fields get
     * the same value because only one of their containers is visible, depending on the transfer
     * state.
     */
    private fun updateViews() {
        val product = detail.jsonObjectValue("product")
        val contract = detail.jsonObjectValue("contract")

        val attr = product.jsonObjectValue("attrName")

        tvContractCodeInfo.text = attr.stringValue("contractNumberShort") + "："
        tvContractDateInfo.text = attr.stringValue("contractDate")
        tvContractDateInfo1.text = attr.stringValue("contractDate")
        // The label strings are inserted into format resources, so the resource layout decides
        // where they appear next to the unit.
        tvLeftDayInfo.text = String.format(getString(R.string.dayWithBrFormatStr), attr.stringValue("leftPeriod"))
        tvProductNameInfo.text = attr.stringValue("productName")
        tvHoldAmountInfo.text = String.format(getString(R.string.moneyWithBrFormatStr), attr.stringValue("holdAmount"))
        tvExpectRateInfo.text = attr.stringValue("expectRateShort")
        tvContractAmountInfo.text = String.format(getString(R.string.moneyWithBrFormatStr), attr.stringValue("contractAmount"))

        tvPayBackPlan.text = attr.stringValue("payPlan")
        tvProductDetail.text = attr.stringValue("productDetail")

        tvHoldAmount.text = NumberUtil.format(contract.stringValue("tradeNum"))
        tvContractAmount.text = NumberUtil.format(contract.stringValue("tradeAmount"))
        tvLeftDay.text = product.intValue("lastPeriodDays").toString()
        tvExpectRate.text = String.format(getString(R.string.rateFormatStr), NumberUtil.formatRate(contract.stringValue("contractRate")))
        // createDate is parsed and then printed as year-month-day, for example a stored timestamp
        // on 5 March 2021 shows as 2021-03-05.
        tvContractDate.text = contract.stringValue("createDate").toDateObj().toDateStr("yyyy-MM-dd")
        tvContractDate1.text = contract.stringValue("createDate").toDateObj().toDateStr("yyyy-MM-dd")

        val transStatus = contract.stringValue("transStatus")

        // Case-insensitive match against the literal "transfered". Any other value, or a missing
        // one, counts as not transferred.
        val tempIsTransferred = transStatus.equals("transfered", ignoreCase = true)
        // The info and date panels swap with INVISIBLE, so both keep their layout space. The
        // repayment plan row and its divider use GONE and are removed entirely.
        if (tempIsTransferred) {
            llContractInfo.visibility = View.INVISIBLE
            llContractDate.visibility = View.VISIBLE

            llPayBackPlan.visibility = View.GONE
            dlPayBackPlan.visibility = View.GONE
        } else {
            llContractInfo.visibility = View.VISIBLE
            llContractDate.visibility = View.INVISIBLE

            llPayBackPlan.visibility = View.VISIBLE
            dlPayBackPlan.visibility = View.VISIBLE
        }
        // Animates only when the state differs from the previous render. For a first load that is
        // transferred, isTransferred is false, so the else branch runs. The badge moves from 0 to
        // minus 32 dp and the cover fades from 0 to 1 over 600 ms, after a 1900 ms delay.
        if (this.isTransferred != tempIsTransferred) {
            if (this.isTransferred) {
                val transferAnim = ValueAnimator.ofFloat(-ScreenUtil.dp2px(this, 32f), 0f)
                transferAnim.duration = 600
                // OvershootInterpolator with tension 1.6 makes the badge pass its end offset
                // slightly and settle back.
                transferAnim.interpolator = OvershootInterpolator(1.6f)
                transferAnim.addUpdateListener { animation ->
                    tvTransfered.translationY = animation.animatedValue as Float
                    vCover.alpha = 1f - animation.animatedFraction
                }
                transferAnim.startDelay = 1900
                transferAnim.start()
            } else {
                val transferAnim = ValueAnimator.ofFloat(0f, -ScreenUtil.dp2px(this, 32f))
                transferAnim.duration = 600
                transferAnim.interpolator = OvershootInterpolator(1.6f)
                transferAnim.addUpdateListener { animation ->
                    tvTransfered.translationY = animation.animatedValue as Float
                    vCover.alpha = animation.animatedFraction
                }
                transferAnim.startDelay = 1900
                transferAnim.start()
            }

            // Recording the new state here means another refresh with the same status plays no
            // second animation.
            this.isTransferred = tempIsTransferred
        }

        // The contract row appears only once the contract exists. State 1 shows the signed tip.
        // State 0 before expiry shows the waiting tip. An expired date or any other state shows an
        // error snackbar and leaves the tip text as it was.
        val hasGenerateAxContract = contract.booleanValue("hasGenerateAxContract")
        if (hasGenerateAxContract) {
            dlContract.visibility = View.VISIBLE
            llContract.visibility = View.VISIBLE

            val axContract = contract.jsonObjectValue("axContract")
            val contractState = axContract.intValue("contractState")
            if (contractState != 1) {
                val currentDay = Date()

                // If toDateObj yields null, expiry falls back to now. currentDay.after(currentDay)
                // is false, so a missing date counts as not expired.
                val expireDay = axContract.stringValue("expiredDate").toDateObj() ?: currentDay

                if (currentDay.after(expireDay)) {
                    Snacky.builder().setView(llProductDetail).setText(R.string.contractIsOutDate).error().show()
                } else {
                    if (contractState == 0) {
                        tvContractTip.text = getString(R.string.waitingForSignAxContract)
                    } else {
                        Snacky.builder().setView(llProductDetail).setText(R.string.contractIsWrongState).error().show()
                    }
                }
            } else {
                tvContractTip.text = getString(R.string.doneForSignAxContract)
            }
        } else {
            dlContract.visibility = View.GONE
            llContract.visibility = View.GONE
        }

        // The confirmation letter row and its divider follow a single flag, and
        // onConfirmLetterClickHandler checks that flag again.
        val hasGenerateConfirmLetter = contract.booleanValue("hasGenerateConfirmLetter")
        if (hasGenerateConfirmLetter) {
            dlConfirmLetter.visibility = View.VISIBLE
            llConfirmLetter.visibility = View.VISIBLE
        } else {
            dlConfirmLetter.visibility = View.GONE
            llConfirmLetter.visibility = View.GONE
        }
    }

    /**
     * Without a logged-in user this opens the login flow instead. Otherwise it passes the plan
     * array serialized to a string, tradeNum as contractAmount, and isOnline false.
     */
    private fun onPayBackPlanClickHandler() {
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this, userMainPage = false)
            return
        }

        val product = detail.jsonObjectValue("product")
        val contract = detail.jsonObjectValue("contract")

        val intent = Intent(this, PayBackPlanActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("titleStr", product.jsonObjectValue("attrName").stringValue("payPlan"))
            putExtra("contractCode", contractCode)
            putExtra("contractAmount", contract.stringValue("tradeNum"))
            putExtra("payBackPlan", contract.jsonArrayValue("contractPayPlan").toString())
            putExtra("isOnline", false)
        }
        startActivity(intent)
    }

    /**
     * Uses only the intent extras and not detail, so it works before the first load finishes.
     */
    private fun onProductDetailClickHandler() {
        if (productName.isEmpty() || productCode.isEmpty() || productShortName.isEmpty()) {
            R.string.pageArgumentsError.toast(this)
            return
        }

        AppApplication.instance.openOfflineProductDetailPage(this, productName, productShortName, productCode)
    }

    /**
     * Follows the same state rules as updateViews. State 1 opens the contract read-only with
     * needSign false, state 0 before expiry opens it with needSign true, and every other case
     * shows a snackbar. A contract not yet generated shows its own message.
     */
    private fun onContractClickHandler() {
        val curUser = AppApplication.instance.userInfo

        if (curUser == null) {
            AppApplication.instance.openLoginFlow(this, userMainPage = false)
            return
        }

        val contract = detail.jsonObjectValue("contract")

        val hasGenerateAxContract = contract.booleanValue("hasGenerateAxContract")
        if (hasGenerateAxContract) {
            val axContract = contract.jsonObjectValue("axContract")
            val contractState = axContract.intValue("contractState")
            val contractNo = axContract.stringValue("contractNo")

            if (contractState == 1) {
                openAxContractPage(curUser.account, contractNo, false)
            } else {
                val currentDay = Date()

                val expireDay = axContract.stringValue("expiredDate").toDateObj() ?: currentDay

                if (currentDay.after(expireDay)) {
                    Snacky.builder().setView(llProductDetail).setText(R.string.contractIsOutDate).error().show()
                } else {
                    if (contractState == 0) {
                        openAxContractPage(curUser.account, contractNo, true)
                    } else {
                        Snacky.builder().setView(llProductDetail).setText(R.string.contractIsWrongState).error().show()
                    }
                }
            }
        } else {
            Snacky.builder().setView(llProductDetail).setText(R.string.axContractNotGenerate).error().show()
        }
    }

    /**
     * Reads contractNo from the confirmLetter object, but only after the hasGenerateConfirmLetter
     * flag allows it. Otherwise it shows a try-later toast.
     */
    private fun onConfirmLetterClickHandler() {
        val curUser = AppApplication.instance.userInfo

        if (curUser == null) {
            AppApplication.instance.openLoginFlow(this, userMainPage = false)
            return
        }

        val contract = detail.jsonObjectValue("contract")

        val hasGenerateConfirmLetter = contract.booleanValue("hasGenerateConfirmLetter")
        if (hasGenerateConfirmLetter) {
            val confirmLetter = contract.jsonObjectValue("confirmLetter")
            val contractNo = confirmLetter.stringValue("contractNo")

            openConfirmLetterPage(curUser.account, contractNo)
        } else {
            R.string.confirmLetterHasNotGeneratePleaseTryLater.toast(this)
        }
    }

    /**
     * Started for result with request 1000, so onActivityResult can reload when this page returns
     * 1000. contractCode comes from the extras, and contractNo from the axContract object.
     */
    private fun openAxContractPage(userAccount: String?, contractNo: String?, needSign: Boolean) {
        // Without a granted permission the page does not open. Instead, the settings dialog is
        // shown.
        if (permissionGrant) {
            val intent = Intent(this, AxContractActivity::class.java).apply {
                putExtra("account", userAccount)
                putExtra("contractCode", contractCode)
                putExtra("contractNo", contractNo)
                putExtra("titleStr", getString(R.string.contractContent))
                putExtra("needSign", needSign)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivityForResult(intent, 1000)
        } else {
            onPermissionDenied(fromOnClick = true)
        }
    }

    /**
     * Opened with a plain startActivity, so returning from the letter triggers no reload.
     */
    private fun openConfirmLetterPage(userAccount: String?, contractNo: String?) {
        if (permissionGrant) {
            val intent = Intent(this, AxConfirmLetterActivity::class.java).apply {
                putExtra("account", userAccount)
                putExtra("contractNo", contractNo)
                putExtra("titleStr", getString(R.string.productConfirmLetter))
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
        } else {
            onPermissionDenied(fromOnClick = true)
        }
    }

    /**
     * Passing fromOnClick false only records the denial; this is used at startup and after
     * returning from settings. Passing true also shows a dialog whose confirm button opens the app
     * settings with request 2000.
     */
    private fun onPermissionDenied(fromOnClick: Boolean) {
        permissionGrant = false

        if (!fromOnClick) {
            return
        }

        AppApplication.instance.generateCiDialog(info = getString(R.string.canNotAccessStorage), subInfo = getString(R.string.grantStoragePermission2Zqfae),
                confirm = getString(R.string.toSet), cancel = getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
            override fun onConfirmButton() {
                AndPermission.permissionSetting(this@OfflineContractDetailActivity).execute(2000)
            }
        }).show(supportFragmentManager)
    }

    /**
     * Also runs after each return from settings with the permission present, so the X5 setup can
     * start more than once. The callback only logs the result.
     */
    private fun onPermissionGranted() {
        permissionGrant = true

        // These calls allow the engine core to download without Wi-Fi and ask for X5 to be
        // initialised on first use.
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.setNeedInitX5FirstTime(true)
        val initCallback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
                Log.d("TBS-GF", "TBS X5 onViewInitFinished is $isX5Core In OfflineContractDetailActivity")
            }

            override fun onCoreInitFinished() {
                //do nothing
            }
        }
        QbSdk.initX5Environment(applicationContext, initCallback)
    }
}
