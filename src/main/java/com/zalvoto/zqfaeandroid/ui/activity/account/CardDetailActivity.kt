/*
 * Shows the user's bound bank card. onCreate sets up the title bar, sizes the card background and
 * hooks pull-to-refresh. initData then checks the user's steps, fills in the masked card number
 * and bank from the cached user info, and starts a refresh. refresh posts the fund account to the
 * card-data endpoint, stores the returned card in the application state and shows a tip built from
 * a returned amount. The refresh layout is ended on success, error and network error alike.
 */
package com.zalvoto.zqfaeandroid.ui.activity.account

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.toast
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toHideCardNumber

import kotlinx.android.synthetic.main.card_detail_activity.*

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 卡详情
 */
class CardDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.card_detail_activity)
        initTitle()
        // initData runs after initViews so the refresh listener is already set when
        // codeBeginRefreshing is called.
        initViews()
        initData()
    }

    private fun initTitle() {
        tvTitle.text = getString(R.string.cardDetail)
        itvRight.visibility = View.VISIBLE
        itvRight.text = getString(R.string.iconCallCustomer)

        itvLeft.setOnClickListener {
            finish()
        }

        itvRight.setOnClickListener {
            AppApplication.getInstance().callCustomerService()
        }
    }

    private fun initViews() {
        // Deferred with post so the view has been measured; before layout the width would be 0 and
        // so would the height. A width of 1080 gives a height of 675.
        tvCardBackground.post {
            //首先对卡片背景做处理，卡片大小固定为宽高比为16:10
            val width = tvCardBackground.width
            tvCardBackground.layoutParams = FrameLayout.LayoutParams(width, (width * 10 / 16f).toInt())
            tvCardBackground.requestLayout()
        }

        srlMain?.let {
            it.setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
                override fun refreshing(head: View, content: View) {
                    refresh()
                }
            })
        }
    }

    private fun initData() {
        // Both a null and a false result close the screen; only true goes on.
        val userHasUndoneStepsNeedDeal = AppApplication.getInstance().checkUserUndoneSteps(this@CardDetailActivity,
                intArrayOf(1, 1, 0, 0, 0), false)
        if (userHasUndoneStepsNeedDeal == null) {
            finish()
            return
        }
        if (userHasUndoneStepsNeedDeal == false) {
            finish()
            return
        }
        val userInfo = AppApplication.getInstance().userInfo
        val bankCardInfo =
                if (userInfo != null && userInfo.userHsInfo != null) {
                    userInfo.userHsInfo!!.bankCardInfo
                } else {
                    null
                }
        // Throws if the user info, its userHsInfo or the card is missing.
        bankCardInfo ?: throw NullPointerException()
        //显示卡号
        tvCardNumber.text = bankCardInfo.cardNumber.toHideCardNumber()
        //显示银行信息
        val bankInfo = bankCardInfo.bankInfo
        if (bankInfo == null) {
            // INVISIBLE keeps the space of the bank row, so the layout does not shift.
            itvBank.visibility = View.INVISIBLE
            tvBank.visibility = View.INVISIBLE
        } else {
            itvBank.visibility = View.VISIBLE
            tvBank.visibility = View.VISIBLE
            itvBank.text = bankInfo.iconStr
            tvBank.text = bankInfo.bankName
        }

        srlMain?.codeBeginRefreshing()
    }

    private fun refresh() {
        //查询用户银行卡信息
        val userInfo = AppApplication.getInstance().userInfo
        if (userInfo == null) {
            R.string.pleaseLoginFirst.toast(this)
            finish()
            return
        }

        val data = "{'fundAccount' : '${userInfo.hsFundAccount}'}"
        // Only the first array element is read. The amount is divided by 10000 at the scale of the
        // parsed number with HALF_EVEN rounding, so "25000" has scale 0 and gives 2.5, which
        // rounds to 2.
        WebRequest.post(data, "uc/getUserCardData", onSuccess = { array ->
            val bankObj = array[0].jsonObjectValue()
            AppApplication.getInstance().updateBankCardInfo(bankObj.jsonObjectValue("card"))//更新信息
            val tip = String.format(getString(R.string.cardDetailTip1FormatStr), NumberUtil.format(BigDecimal(bankObj.stringValue("onNotWorkDayCanGetOneTime")).divide(BigDecimal(10000), RoundingMode.HALF_EVEN).toPlainString(), 0))
            tvTip.text = tip

            srlMain?.endRefresh(true)
        }, onError = { _, _ ->
            srlMain?.endRefresh(false)
        }, onNetError = {
            srlMain?.endRefresh(false)
        })
    }
}
