/*
 * Drives a withdrawal screen. onCreate wires the title bar, amount field, all-withdraw switch and
 * confirm button, then fetches the day's withdrawal rules from the server, while onResume reloads
 * the bank card and withdrawable balance from the cached user info held by AppApplication.
 * isWorkDay and onNotWorkDayCanGetOneTime are shared by the switch, the text watcher and the
 * confirm handler, and each of them caps the amount by the withdrawable balance and, on non-work
 * days, by that per-withdrawal limit. Confirming validates locally, asks for a pay password in a
 * dialog, then sends the request through WebRequest.hsGet. The page is locked while loading and
 * unlocked in each of the three outcomes.
 */
package com.zalvoto.zqfaeandroid.ui.activity.money

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.dialog.InputPayPasswordDialog
import com.zalvoto.zqfaeandroid.component.filter.MoneyValueFilter
import com.zalvoto.zqfaeandroid.component.view.switchbutton.CanvasSwitchButton
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.div
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toDateStr
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toast
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.withdraw_activity.*
import java.math.BigDecimal
import java.util.Date

class WithdrawActivity : BaseActivity() {

    /**
     * Each field gets its own result from AnimationUtils.loadAnimation, so the bank tip and the
     * balance row hold separate Animation objects.
     */
    private lateinit var tipShake: Animation
    private lateinit var witShake: Animation

    /**
     * Defaults to false, so until getWithdrawInfo answers, every check treats today as a non-work
     * day and applies the cap below.
     */
    private var isWorkDay = false
    /**
     * Per-withdrawal cap on non-work days, replaced by the server value in initData. With this
     * default, a balance of 80000 is capped to 50000.
     */
    private var onNotWorkDayCanGetOneTime: BigDecimal = BigDecimal("50000")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.withdraw_activity)
        initTitle()
        initViews()
        initData()
    }

    /**
     * Runs on every resume, so returning to this screen re-reads the card and balance from the
     * cached user info.
     */
    override fun onResume() {
        super.onResume()
        updateData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.withdraw)

        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE

        itvLeft.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        itvRight.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                AppApplication.instance.callCustomerService()
            }
        })
    }

    /**
     * Loads both shake animations first, because the lateinit fields are read by the listeners
     * registered below.
     */
    private fun initViews() {
        tipShake = AnimationUtils.loadAnimation(this, R.anim.control_shake)
        witShake = AnimationUtils.loadAnimation(this, R.anim.control_shake)


        cetWithdraw.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // Assigning the array replaces any filters already on the inner EditText with
        // MoneyValueFilter alone.
        cetWithdraw.getEditText().filters = arrayOf<InputFilter>(MoneyValueFilter())

        llCanWithdrawAmount.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The double-click guard keeps a rapid second tap from opening a second dialog.
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                val dialog = AppApplication.instance.generateCiDialog(getString(R.string.availableIsNotEqualToCanGetBalance), getString(R.string.withdrawTips), getString(R.string.iKnow))
                dialog.show(supportFragmentManager)
            }
        })

        csbAllWithdraw.setSwitchButtonInterface(object : CanvasSwitchButton.SwitchButtonInterface {
            override fun onButtonStateChange(csb: CanvasSwitchButton?, flag: Int) {
                // A flag of 1 fills in the withdrawable amount and locks the field. Any other flag
                // unlocks the field but leaves its text as it was.
                if (flag == 1) {
                    // A missing user, asset info or balance falls back to "0", so the field then
                    // shows zero.
                    val canGetBalanceStr = AppApplication.instance.userInfo?.userHsInfo?.assetInfo?.canGetBalance ?: "0"
                    var canWithdrawBig = BigDecimal(canGetBalanceStr)
                    // Example: a balance of 80000 on a non-work day with a cap of 50000 puts 50000
                    // in the field, and the bank tip shakes to show that the limit was applied.
                    if (!isWorkDay && canWithdrawBig.compareTo(onNotWorkDayCanGetOneTime) > 0) {
                        canWithdrawBig = onNotWorkDayCanGetOneTime
                        tvWithdrawBankTip.startAnimation(tipShake)
                    }
                    // Grouping is turned off because the watcher and the confirm handler parse
                    // this text with BigDecimal. A separator character would make that throw, and
                    // the amount would count as zero.
                    cetWithdraw.setText(NumberUtil.format(canWithdrawBig.toPlainString(), useGroup = false))
                    cetWithdraw.setTextColor(ContextCompat.getColor(this@WithdrawActivity, R.color.textColorNormal))
                    cetWithdraw.isEnabled = false
                    cetWithdraw.setCanEdit(false)
                } else {
                    cetWithdraw.setTextColor(ContextCompat.getColor(this@WithdrawActivity, R.color.textColorDark))
                    cetWithdraw.isEnabled = true
                    cetWithdraw.setCanEdit(true)
                }
            }

        })

        // Gives live feedback only and blocks nothing; the same limits are checked again in
        // onConfirmWithdrawClickHandler.
        cetWithdraw.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or unparsable text counts as zero, so clearing the field restores the
                // normal balance colour.
                val withdrawAmount = try {
                    BigDecimal(cetWithdraw.getText())
                } catch (e: Exception) {
                    BigDecimal(0)
                }
                val canGetBalanceStr = AppApplication.instance.userInfo?.userHsInfo?.assetInfo?.canGetBalance ?: "0"
                // An amount over the balance highlights and shakes the balance row. The
                // non-work-day tip only shakes when the balance check passes, so one edit never
                // shakes both.
                if (withdrawAmount.compareTo(BigDecimal(canGetBalanceStr)) > 0) {
                    tvCanWithdrawAmount.setTextColor(ContextCompat.getColor(this@WithdrawActivity, R.color.primaryDark))
                    llCanWithdrawAmount.startAnimation(witShake)
                } else {
                    tvCanWithdrawAmount.setTextColor(ContextCompat.getColor(this@WithdrawActivity, R.color.textColorDark))
                    if (!isWorkDay && withdrawAmount.compareTo(onNotWorkDayCanGetOneTime) > 0) {
                        tvWithdrawBankTip.startAnimation(tipShake)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        lbConfirmWithdraw.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The keyboard is hidden before the double-click check, so even a filtered tap
                // closes it.
                ScreenUtil.hideSoftKeyboard(this@WithdrawActivity, cetWithdraw.getEditText())
                if (CommonUtil.isFastDoubleClick()) {
                    return
                }
                onConfirmWithdrawClickHandler()
            }
        })
    }

    /**
     * Sends today's date to uc/getWithdrawInfo. The lambda passed before onSuccess calls initData
     * again, sending the same request once more. The first element of the reply supplies isWorkDay
     * and the cap, and the tip shows the cap divided by 10000, so 50000 becomes 5.
     */
    private fun initData() {
        val nowStr = Date().toDateStr()
        WebRequest.post("{'day' : '$nowStr'}", "uc/getWithdrawInfo", supportFragmentManager, lbConfirmWithdraw, true, {
            initData()
        }, onSuccess = { datas ->
            isWorkDay = datas[0].jsonObjectValue().booleanValue("isWorkDay")
            onNotWorkDayCanGetOneTime = BigDecimal(datas[0].jsonObjectValue().stringValue("onNotWorkDayCanGetOneTime"))
            tvWithdrawBankTip.text = String.format(getString(R.string.withdrawFormatTip), NumberUtil.format(onNotWorkDayCanGetOneTime.div(BigDecimal(10000)).toPlainString(), 0))
        })
    }

    /**
     * checkUserUndoneSteps returning null or false closes the screen. Only true continues, and the
     * code after it relies on userInfo being non-null.
     */
    private fun updateData() {
        val checkResult = AppApplication.instance.checkUserUndoneSteps(this, intArrayOf(1, 1, 1, 1, 0), false) ?: run {
            this@WithdrawActivity.finish()
            return
        }
        if (checkResult == false) {
            this@WithdrawActivity.finish()
            return
        }
        //一切都成立

        val userInfo = AppApplication.instance.userInfo!!
        // An absent card number becomes "", so takeLast(4) yields an empty string instead of
        // failing. A number shorter than four digits is shown whole.
        val userBankCardNumber = userInfo.userHsInfo?.bankCardInfo?.cardNumber ?: ""
        val bankInfo = userInfo.userHsInfo?.bankCardInfo?.bankInfo
        // The bank icon is replaced only when one exists; otherwise the image already in the view
        // stays.
        val iconPic = bankInfo?.iconPic
        if (iconPic != null) {
            ivWithdrawBank.setImageDrawable(iconPic)
        }

        tvWithdrawBankNum.text = String.format(getString(R.string.bankCardInfo), bankInfo?.bankName ?: getString(R.string.bankCard), userBankCardNumber.takeLast(4))

        // Shows the cached balance. After a successful withdrawal, withdrawMoney lowers this text
        // locally.
        tvCanWithdrawAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(userInfo.userHsInfo?.assetInfo?.canGetBalance ?: "0"))
    }

    /**
     * Checks run in a fixed order and stop at the first failure: logged in, within the
     * withdrawable balance, within the non-work-day cap, positive, network available. The pay
     * password dialog is shown only after all of them pass.
     */
    private fun onConfirmWithdrawClickHandler() {
        if (AppApplication.instance.userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            return
        }
        // Same parsing as the watcher: bad text becomes zero, which the positive-amount check
        // below then rejects.
        val withdrawAmount = try {
            BigDecimal(cetWithdraw.getText())
        } catch (e: Exception) {
            BigDecimal(0)
        }

        if (withdrawAmount.compareTo(BigDecimal(AppApplication.instance.userInfo?.userHsInfo?.assetInfo?.canGetBalance ?: "0")) > 0) {
            Snacky.builder()
                    .setView(lbConfirmWithdraw)
                    .setText(R.string.withdrawMoneyOverAccountCanGetBalance)
                    .error()
                    .show()
            return
        }
        // The message shows the cap in units of 10000, as the tip built in initData does.
        if (!isWorkDay && withdrawAmount.compareTo(onNotWorkDayCanGetOneTime) > 0) {
            Snacky.builder()
                    .setView(lbConfirmWithdraw)
                    .setText(String.format(getString(R.string.withdrawMoneyOverNotWorkDayCanGetOneTime), NumberUtil.format(onNotWorkDayCanGetOneTime.div(BigDecimal("10000")).toPlainString(), 0)))
                    .error()
                    .show()
            return
        }
        // Catches zero and negative amounts, including an empty field.
        if (withdrawAmount <= BigDecimal(0)) {
            Snacky.builder()
                    .setView(lbConfirmWithdraw)
                    .setText(R.string.pleaseInputWithdrawAmount)
                    .error()
                    .show()
            return
        }
        //判断网络情况
        if (WebRequest.getNetworkState(this) == 0) {
            // A getNetworkState result of 0 is treated as no connection. The same test picks the
            // message in onNetError.
            Snacky.builder()
                    .setView(lbConfirmWithdraw)
                    .setText(R.string.pleaseCheckNetwork)
                    .error()
                    .show()
            return
        }

        val dialog = InputPayPasswordDialog()
        dialog.setOnKeyListener(object : InputPayPasswordDialog.SimpleKeyListener() {
            override fun onFinishInput(password: String) {
                // Input that checkPayPassword rejects only shows a hint, and no request is sent.
                if (password.checkPayPassword()) {
                    withdrawMoney(password)
                } else {
                    Snacky.builder()
                            .setView(lbConfirmWithdraw)
                            .setText(R.string.payPwdTip)
                            .error()
                            .show()
                }
            }
        })
        dialog.show(this@WithdrawActivity.supportFragmentManager)
    }

    /**
     * Requires a fund account, a member account and a bound card. A gap in any of them shows a
     * toast and closes the screen instead of sending.
     */
    private fun withdrawMoney(password: String) {
        val userInfo = AppApplication.instance.userInfo
        val fundAccount = userInfo?.hsFundAccount ?: ""
        val memberAccount = userInfo?.hsMemberAccount ?: ""
        if (userInfo == null || fundAccount.isEmpty() || memberAccount.isEmpty()) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        if (userInfo.userHsInfo?.bankCardInfo == null) {
            R.string.pleaseBindCardFirst.toast(this)
            finish()
            return
        }

        // The amount is sent as the trimmed field text rather than the parsed BigDecimal.
        val amount = cetWithdraw.getText().trim()
        val tokenId = userInfo.userHsInfo?.tokenId ?: ""

        // The request carries the password only as its toMd5 value, together with the stored token
        // id.
        val requestStr = """
            {
                "loginAccount" : "$memberAccount",
                "fundAccount" : "$fundAccount",
                "amount" : "$amount",
                "payPwd" : "${password.toMd5()}",
                "token_id" : "$tokenId",
                "channel" : "FundOutReqeust"
            }
        """.trimIndent()

        lbConfirmWithdraw.startLoading({
            // Inputs stay locked from here until one of the three stopLoading callbacks calls
            // setPageEditable(true).
            setPageEditable(false)
            WebRequest.hsGet(requestStr, onSuccess = { rootObj ->
                lbConfirmWithdraw.stopLoading(true) {
                    val canWithdrawBalance = userInfo.userHsInfo?.assetInfo?.canGetBalance ?: "0"
                    // Lowers the balance locally: 1000 withdrawable minus 300 entered shows 700.
                    // This line reads the field, so it has to run before the field is cleared on
                    // the next line.
                    tvCanWithdrawAmount.text = String.format(getString(R.string.moneyFormatStr), NumberUtil.format(BigDecimal(canWithdrawBalance).subtract(BigDecimal(cetWithdraw.getText().trim())).toPlainString()))
                    cetWithdraw.setText("")
                    val intent = Intent(this@WithdrawActivity, WithdrawSuccessActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@WithdrawActivity.startActivity(intent)
                    // Result code 1000 is set before the delayed finishAndRemoveTask, so it is
                    // already in place when this activity ends.
                    this@WithdrawActivity.setResult(1000)
                    CommonUtil.delay(0.36f, {
                        this@WithdrawActivity.finishAndRemoveTask()
                    })
                    setPageEditable(true)
                }

            }, onError = { errCode, errMsg ->
                lbConfirmWithdraw.stopLoading(false) {
                    // errCode "2" is handled as a bad login state and offers re-login with the
                    // stored phone number. All other errors are told apart by the text of the
                    // server message.
                    if (errCode.compareTo("2") == 0) {
                        val dialog = AppApplication.instance.generateCiDialog(getString(R.string.sensitiveOperation), getString(R.string.loginStatusWrong), getString(R.string.reLogin), getString(R.string.cancel), listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                AppApplication.instance.openLoginFlowWithArgs(this@WithdrawActivity, userInfo.phone)
                            }
                        })
                        dialog.show(supportFragmentManager)
                    } else if (errMsg.contains("同步应答超时")) {
                        // This server message is shown as a withdrawal still in progress rather
                        // than a failure, and confirming the dialog closes the screen.
                        val dialog = AppApplication.instance.generateCiDialog(getString(R.string.withdrawMoneyIng),
                                getString(R.string.waitBankProccess), getString(R.string.iKnow),
                                listener = object : CenterInfoDialog.SimpleKeyListener() {
                            override fun onConfirmButton() {
                                this@WithdrawActivity.finish()
                            }
                        })
                        dialog.show(supportFragmentManager)
                    } else if (errMsg.contains("金额已超过可提现余额")) {
                        // A matching message maps to the local over-balance string. Any other
                        // message is shown as the server sent it.
                        Snacky.builder()
                                .setView(lbConfirmWithdraw)
                                .setText(R.string.withdrawMoneyOverCanWithdrawMoney)
                                .error()
                                .show()
                    } else {
                        Snacky.builder()
                                .setView(lbConfirmWithdraw)
                                .setText(errMsg)
                                .error()
                                .show()
                    }
                    setPageEditable(true)
                }

            }, onNetError = { exception ->
                lbConfirmWithdraw.stopLoading(false) {
                    // The network state is read after the failure to choose between a connection
                    // hint and a wait-for-server hint.
                    val networkState = WebRequest.getNetworkState(this@WithdrawActivity)
                    Snacky.builder()
                            .setView(lbConfirmWithdraw)
                            .setText(if (networkState == 0) R.string.pleaseCheckNetwork else R.string.pleaseWaitServer)
                            .error()
                            .show()
                    setPageEditable(true)
                }

            })
        })

    }

    /**
     * Toggles every input on the page. Passing false also disables the all-withdraw switch and the
     * balance row, so during a request the amount cannot change and the info dialog cannot open.
     */
    fun setPageEditable(canEdit: Boolean) {
        cetWithdraw.setCanEdit(canEdit)
        cetWithdraw.isEnabled = canEdit
        csbAllWithdraw.isEnabled = canEdit
        llCanWithdrawAmount.isEnabled = canEdit
    }

}
