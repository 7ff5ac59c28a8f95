package com.zalvoto.zqfaeandroid.ui.activity.product

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity

/**
 * Desc:预约情况（荣誉转让产品预约成功的界面）
 */
class AppointmentHonorTransferProductSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appointment_honor_transfer_product_success_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.appointment)
        findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconCallCustomer)
        findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE
        findViewById<IconTextView>(R.id.itvLeft).setOnClickListener {
            finish()
        }
        findViewById<IconTextView>(R.id.itvRight).setOnClickListener {
            AppApplication.instance.callCustomerService()
        }
    }

    private fun initViews() {
        val userInfo = AppApplication.instance.userInfo

        // Falls back to an empty string when the user, the card info or the number is null.
        // takeLast(4) then yields "", and a short number like "12" stays "12".
        val cardNumber = userInfo?.userHsInfo?.bankCardInfo?.cardNumber ?: ""
        val bankInfo = userInfo?.userHsInfo?.bankCardInfo?.bankInfo

        // The template gets the last four card digits first and the bank name second. The generic
        // bank string is used when no bank info exists.
        findViewById<TextView>(R.id.tvAppointmentSuccessTip0).text = String.format(
                getString(R.string.appointmentHonorTransferProductSuccessTip1),
                cardNumber.takeLast(4),
                bankInfo?.bankName ?: getString(R.string.bank)
        )
        findViewById<Button>(R.id.btnIKnow).setOnClickListener {
            finish()
        }
    }
}
