/*
 * Shows a confirmation screen after a withdrawal: onCreate sets the layout, then fills the title
 * bar with the withdraw title, a customer-service button and a back button. btnIKnow and back both
 * just close the screen.
 */
package com.zalvoto.zqfaeandroid.ui.activity.money

import android.os.Bundle
import android.view.View

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity

import kotlinx.android.synthetic.main.withdraw_success_activity.*

class WithdrawSuccessActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.withdraw_success_activity)
        initTitle()
        initViews()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.withdraw)
        itvRight.text = getString(R.string.iconCallCustomer)
        itvRight.visibility = View.VISIBLE
        // The call is delegated to the application singleton, as on the top-up screen.
        itvRight.setOnClickListener {AppApplication.instance.callCustomerService()}
        itvLeft.setOnClickListener {finish()}
    }

    private fun initViews() {
        btnIKnow.setOnClickListener { finish() }
    }
}
