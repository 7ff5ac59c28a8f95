/*
 * Displays the user's real name, a masked certificate number and a sex icon, after a user step
 * check that closes the screen on a null or false result.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.os.Bundle
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.extension.toHideCertNo
import kotlinx.android.synthetic.main.real_info_activity.*

class RealInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.real_info_activity)

        initTitle()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.realInfo)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initData() {
        val b = AppApplication.getInstance().checkUserUndoneSteps(this, intArrayOf(1, 0, 0, 0, 0), false);
        if (b == null) {
            this.finish()
            return
        } else if (!b) {
            this.finish()
            return
        }

        // The non-null assertion relies on the check above having passed; a null userInfo here
        // would throw.
        val userInfo = AppApplication.getInstance().userInfo!!
        tvName.text = userInfo.name
        tvCertNo.text = userInfo.certNo.toHideCertNo()

        // The comparison ignores case, so "F" or "f" picks the woman icon, and any other value,
        // including empty, picks the man icon.
        if (userInfo.sex.compareTo("F", true) == 0) {
            itvName.text = getString(R.string.iconWoman)
        } else {
            itvName.text = getString(R.string.iconMan)
        }
    }
}
