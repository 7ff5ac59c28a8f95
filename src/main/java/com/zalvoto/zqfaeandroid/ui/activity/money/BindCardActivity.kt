/*
 * Collects a bank card number, checks it, and asks the user to confirm it in a dialog. After
 * confirmation it opens BindPingAnChannelActivity for result with request code 1000 and passes the
 * number along. When that screen returns, onActivityResult asks the server for the binding through
 * WebRequest.hsGet. A non-empty bankCard in the reply is stored in AppApplication and a success
 * dialog closes the page; otherwise an error snackbar is shown. On creation, initData runs the
 * undone-steps check and closes the page unless it returns true.
 */
package com.zalvoto.zqfaeandroid.ui.activity.money

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CenterInfoDialog
import com.zalvoto.zqfaeandroid.component.watcher.BankCardNumberTextWatcher
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import de.mateware.snacky.Snacky
import kotlinx.android.synthetic.main.bind_card_activity.*

/** 绑定新的银行卡 */
class BindCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bind_card_activity)

        initTitle()
        initViews()

        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked, so any return from the channel screen, including a back
        // press, triggers a fresh binding query.
        if (requestCode == 1000) updateCardInfo()
    }

    /** 初始化标题 */
    private fun initTitle() {
        itvLeft.setOnClickListener {
            finish()
        }
    }

    /** 初始化UI */
    private fun initViews() {
        cetCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER)
        cetCardNumber.addTextChangedListener(BankCardNumberTextWatcher(cetCardNumber))

        btnNextStep.setOnClickListener {
            // Ignores taps that come too soon after the last one, so a quick double tap cannot
            // open two confirmation dialogs.
            if (CommonUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }

            onNextStepClickHandler()
        }
    }

    /** 初始化数据 */
    private fun initData() {
        // The check returns a nullable Boolean; null and false both close the page, so only true
        // keeps it open.
        val nextStep = AppApplication.instance.checkUserUndoneSteps(this,
                intArrayOf(1, 0, 0, 0, 0),
                false)

        if (nextStep == null) {
            finish()
        } else if (!nextStep) {
            finish()
        }
    }

    /** 更新银行卡状态 */
    private fun updateCardInfo() {
        AppApplication.instance.userInfo?.let {
            // The request body is a single-quoted JSON-like string built by interpolation, with
            // the user's fund account and the query channel name.
            WebRequest.hsGet("{'fundAccount' : '${it.hsFundAccount}', 'channel' : 'QueryBankBindRequest'}",
                    supportFragmentManager,
                    cetCardNumber,
                    onSuccess = { result ->
                        val bindInfo = result.jsonArrayValue("bankAccountBo")[0].jsonObjectValue()
                        if (bindInfo.stringValue("bankCard").isNotEmpty()) {
                            AppApplication.instance.updateBankCardInfo(bindInfo)
                            //提示签约成功，点击后关闭页面
                            AppApplication.instance.generateCiDialog(
                                    getString(R.string.bindTransferSuccess),
                                    confirm = getString(R.string.iKnow),
                                    listener = object : CenterInfoDialog.SimpleKeyListener() {
                                        override fun onConfirmButton() {
                                            // Closes the page 0.12 seconds after the confirm tap
                                            // rather than at once.
                                            CommonUtil.delay(delaySeconds = 0.12f) {
                                                finish()
                                            }
                                        }
                                    }
                            ).show(supportFragmentManager)
                        } else {
                            Snacky.builder().setView(cetCardNumber).setText(R.string.bindTransferFailed).error().show()
                        }
                    }
            )
        }
    }

    /** 点击"下一步"事件处理 */
    private fun onNextStepClickHandler() {
        // 检查输入是否合法
        val cardNumber = cetCardNumber.getTrimText()

        if (cardNumber.isEmpty()) {
            Snacky.builder().setView(cetCardNumber).setText(R.string.pleaseInputBankCardNumber).error().show()
            return
        }

        // Numbers longer than 64 characters are rejected before any request; a 65-character entry
        // stops here.
        if (cardNumber.length > 64) {
            Snacky.builder().setView(cetCardNumber).setText(R.string.bankNumberLengthOver64).error().show()
            return
        }

        // The login check comes after the input checks, so an empty card number is reported even
        // when no user is logged in.
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            Snacky.builder().setView(cetCardNumber).setText(R.string.pleaseLoginFirst).error().show()
            return
        }

        // The dialog text shows the field's raw text, while the next screen receives the trimmed
        // cardNumber.
        AppApplication.instance.generateCiDialog(
                String.format(getString(R.string.confirmInputBankCardNumber), userInfo.name, cetCardNumber.getText(), userInfo.phone),
                getString(R.string.clickGoOnJump2PingAn),
                getString(R.string.confirm),
                getString(R.string.cancel),
                listener = object : CenterInfoDialog.SimpleKeyListener() {
                    override fun onConfirmButton() {
                        CommonUtil.delay(delaySeconds = 0.16f) {
                            // The 1000 passed below is the request code that onActivityResult
                            // matches before re-querying the binding.
                            startActivityForResult(
                                    Intent(this@BindCardActivity, BindPingAnChannelActivity::class.java).apply {
                                        this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        // The key must match the one BindPingAnChannelActivity
                                        // reads; an empty value there makes it close at once with
                                        // an error.
                                        this.putExtra("bankCardNumber", cardNumber)
                                    },
                                    1000
                            )
                        }
                    }
                }
        ).show(supportFragmentManager)
    }
}
