/*
 * Each time the page resumes it checks for a logged-in user and closes with a toast when there is
 * none. Otherwise it sends three independent requests whose replies fill the latest-title text and
 * unread badge of their own row. Tapping a row opens that list's activity, or the login flow when
 * the user has logged out.
 */
package com.zalvoto.zqfaeandroid.ui.activity.inmail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.extension.booleanValue
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toast
import kotlinx.android.synthetic.main.inmail_center_activity.*

/**
 * 消息中心：系统消息、新产品和专属福利三个列表，每项显示最新一条消息的标题和未读数。
 *
 * 每个列表的第一页（li/getInmailsByType，type 0 系统、2 新产品、1 专属福利）在每次回到本页时重新读取，
 * 这样在列表里读过的消息回来后不再计入未读。未读数超过 9 显示 "9+"，与"我的"页的消息角标一样。
 */
class InmailCenterActivity : BaseActivity() {
    // Also bounds the badge: only unread mails inside this first page are counted, so at most 20
    // are seen.
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inmail_center_activity)
        initTitle()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.messageCenter)
        itvLeft.setOnClickListener { finish() }
    }

    private fun initViews() {
        llSystem.setOnClickListener { openList(SystemInmailActivity::class.java) }
        llProduct.setOnClickListener { openList(ProductInmailActivity::class.java) }
        llExclusive.setOnClickListener { openList(ExclusiveInmailActivity::class.java) }
    }

    private fun initData() {
        val userInfo = AppApplication.instance.userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }
        // The three requests run independently and may complete in any order; each touches only
        // its own two views.
        loadSummary(userInfo.account, 0, tvSystemLatest, tvSystemUnread, R.string.noSystemInmail)
        loadSummary(userInfo.account, 2, tvProductLatest, tvProductUnread, R.string.noProductInmail)
        loadSummary(userInfo.account, 1, tvExclusiveLatest, tvExclusiveUnread, R.string.noExclusiveInmail)
    }

    private fun openList(page: Class<*>) {
        if (CommonUtil.isFastDoubleClick()) return
        if (AppApplication.instance.userInfo == null) {
            AppApplication.instance.openLoginFlow(this)
            return
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses the list activity if it is already in the task and closes
        // whatever sits above it.
        startActivity(Intent(this, page).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * Reads the first page of one list: the newest mail's title goes under the entry, and the
     * unread mails of that page make the badge. A failed request leaves the entry as it was.
     */
    private fun loadSummary(account: String, type: Int, tvLatest: TextView, tvUnread: TextView, emptyStrId: Int) {
        // Every value, the page index 0 included, is sent as a quoted string in the request text.
        WebRequest.post("{'account' : '$account', 'type' : '$type', 'pageIndex' : '0', 'pageSize' : '$pageSize'}",
                "li/getInmailsByType",
                onSuccess = { data: JsonArray ->
                    val mails = data.map { it.jsonObjectValue() }
                    tvLatest.text = mails.firstOrNull()?.stringValue("title") ?: getString(emptyStrId)
                    showUnread(tvUnread, mails.count { !it.booleanValue("isRead") })
                })
    }

    private fun showUnread(tvUnread: TextView, count: Int) {
        // INVISIBLE keeps the badge's space, so the rows do not shift as counts arrive.
        tvUnread.visibility = if (count > 0) View.VISIBLE else View.INVISIBLE
        // Example: 12 shows '9+', 7 shows '7'; 0 is written too but stays hidden.
        tvUnread.text = if (count > 9) "9+" else count.toString()
    }
}
