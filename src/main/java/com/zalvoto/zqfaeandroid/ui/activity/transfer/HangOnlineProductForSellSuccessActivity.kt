/*
 * Confirmation screen shown after a product is listed for sale. The back arrow and the acknowledge
 * button share one handler that returns to LoginMainActivity.
 */
package com.zalvoto.zqfaeandroid.ui.activity.transfer

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity

class HangOnlineProductForSellSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hang_online_product_for_sell_success_activity)

        initTitle()
        initViews()
    }

    private fun initTitle() {
        val tvTitle = findViewById(R.id.tvTitle) as TextView
        tvTitle.text = getString(R.string.hangOnForSell)

        val itvLeft = findViewById(R.id.itvLeft) as IconTextView
        itvLeft.setOnClickListener { onIKnowClickHandler() }
    }

    private fun initViews() {
        val btnIKnow = findViewById(R.id.btnIKnow) as Button
        btnIKnow.setOnClickListener { onIKnowClickHandler() }
    }

    private fun onIKnowClickHandler() {
        val intent = Intent(this, LoginMainActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginMainActivity in
        // the task, and finish() closes this screen either way.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }
}
