/*
 * Shows the signed-in user's honor summary: a masked phone, a masked name with a sex icon, the
 * avatar, and the held amount and paid profit fetched from the server. onViewCreated sets up the
 * title bar first, then the pull-to-refresh and tip listeners, and then fills the user fields and
 * starts a refresh. The refresh listener calls refresh(), which posts the account and writes the
 * two amounts back, ending the refresh whether or not the request succeeds. All user data is read
 * from AppApplication.instance.userInfo, and both initData and refresh close the screen when it is
 * null.
 */
package com.zalvoto.zqfaeandroid.ui.fragment.honor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonArray
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.IconTextView
import com.zalvoto.zqfaeandroid.component.view.SlideDataLayout
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.base.BaseActivity
import com.zalvoto.zqfaeandroid.ui.base.HonorBaseFragment
import com.zalvoto.zqfaeandroid.util.NumberUtil
import com.zalvoto.zqfaeandroid.util.extension.jsonObjectValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toast

class HonorOverviewFragment : HonorBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View = inflater.inflate(R.layout.honor_overview_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        // initViews registers the refresh listener before initData begins refreshing, so the
        // listener is already in place at that point.
        initViews()
        initData()
    }

    private fun initTitle() {
        setTitleBarAppearancee(view!!.findViewById<Toolbar>(R.id.tbTitle))
        view!!.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.myHonor)
        // The back icon finishes the host activity; the cast assumes the host is a BaseActivity.
        view!!.findViewById<IconTextView>(R.id.itvLeft).setOnClickListener { (activity as BaseActivity).finish() }
        view!!.findViewById<IconTextView>(R.id.itvRight).text = getString(R.string.iconCallCustomer)
        view!!.findViewById<IconTextView>(R.id.itvRight).visibility = View.VISIBLE
        view!!.findViewById<IconTextView>(R.id.itvRight).setOnClickListener {
            AppApplication.instance.callCustomerService()
        }
    }

    private fun initViews() {
        // Pulling the layout down calls refresh(), which reloads the amounts.
        view!!.findViewById<SlideDataLayout>(R.id.srlMain).setRefreshListener(object : SlideDataLayout.SimpleRefreshListener() {
            override fun refreshing(head: View, content: View) {
                refresh()
            }
        })
        view!!.findViewById<LinearLayout>(R.id.llTotalProfit).setOnClickListener {
            // fragmentManager is null while the fragment is not attached, and in that case the tip
            // dialog is skipped.
            fragmentManager?.let {
                AppApplication.instance.generateCiDialog(getString(R.string.honorTotalIncomeTip),
                        getString(R.string.honorTotalIncomeSubTip), getString(R.string.iKnow)).show(it)
            }
        }
    }

    private fun initData() {
        // With no signed-in user there is nothing to show, so a login toast appears and the
        // activity closes; the return keeps the lines below from reading a null userInfo.
        if (AppApplication.instance.userInfo == null) {
            (R.string.pleaseLoginFirst.toast(commonContext))
            (activity as BaseActivity).finish()
            return
        }
        view!!.findViewById<TextView>(R.id.tvPhone).text = AppApplication.instance.userInfo!!.phone.toHidePhone()
        // An empty name hides the whole name row, sex icon included.
        if (AppApplication.instance.userInfo!!.name.isEmpty()) view!!.findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
        else {
            view!!.findViewById<LinearLayout>(R.id.llName).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvName).text = AppApplication.instance.userInfo!!.name.toHideName()
            view!!.findViewById<IconTextView>(R.id.itvSex).text =
                    if (AppApplication.instance.userInfo!!.sex.compareTo("F", true) == 0) {
                        getString(R.string.iconSexWoman)
                    } else getString(R.string.iconSexMan)
        }
        AppApplication.instance.setUserHeader(view!!.findViewById<SimpleDraweeView>(R.id.sdvHead), false)
        // Starts loading without waiting for the user to pull.
        view!!.findViewById<SlideDataLayout>(R.id.srlMain).codeBeginRefreshing()
    }

    private fun refresh() {
        // This is checked again because refresh also runs from the pull gesture, not only from
        // initData.
        if (AppApplication.instance.userInfo == null) {
            (R.string.pleaseLoginFirst.toast(commonContext))
            (activity as BaseActivity).finish()
            return
        }
        // Only the first element of the returned array is read. The callbacks use view?. so a
        // reply that arrives after the view is gone is dropped. endRefresh gets true on success
        // and false on a server or network error.
        WebRequest.post("{'account' : '${AppApplication.instance.userInfo!!.account}'}",
                fUrl = "uc/getUserHonorData",
                onSuccess = { data ->
                    view?.findViewById<TextView>(R.id.tvHoldAmount)?.text = NumberUtil.format(data[0].jsonObjectValue().stringValue("holdAmount"))
                    view?.findViewById<TextView>(R.id.tvTotalProfit)?.text = NumberUtil.format(data[0].jsonObjectValue().stringValue("payedProfit"))
                    view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(true)
                },
                onError = { _, _ -> view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false) },
                onNetError = { view?.findViewById<SlideDataLayout>(R.id.srlMain)?.endRefresh(false) })
    }

}
