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
 * Desc:预约情况（线下产品预约成功的界面）
 */
class AppointmentOfflineProductSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appointment_offline_product_success_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.tip)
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

        findViewById<Button>(R.id.btnIKnow).setOnClickListener {
            // Result code 1001 tells the caller the user confirmed. Leaving with the back icon or
            // system back sets no result, so the caller receives RESULT_CANCELED.
            setResult(1001)
            finish()
        }

    }
}
