package com.zalvoto.zqfaeandroid.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggedInMainTest {
    @get:Rule
    val app = AppServer()

    @Test
    fun loggedInMainScreenTabsShowWhatTheServerHolds() {
        val main = logInToMain("13800000001", "Abc12345")

        // Home: the links, the products on sale, the open transfers, the special assets.
        val home = main.tab(R.id.rbTabHomePage).requireView()
        val rows = home.findViewById<RecyclerView>(R.id.brvMain)
        val seen = mutableSetOf<String>()
        until {
            for (row in 0 until 5) rows.scrollToPosition(row).also { idle(50); seen += home.texts() }
            listOf("稳盈90天", "转让专区", "ZQ-ON-101-302", "特色资产", "春节期间兑付安排公告").all { it in seen }
        }

        rows.scrollToPosition(0)
        main.snap("main-home")

        // Finance: optimal, transfer (online, then honor), honor lists.
        val finance = main.tab(R.id.rbTabFinance).requireView()
        until { "稳盈90天" in finance.texts() }
        finance.findViewById<View>(R.id.tvTransfer).tap()
        until { "ZQ-ON-101-302" in finance.texts() }
        finance.findViewById<View>(R.id.tvHonorTransfer).tap()
        until { "ZQ-OFF-201-305" in finance.texts() }
        finance.findViewById<View>(R.id.tvHonor).tap()
        until { "尊享一年期" in finance.texts() }

        // Discover: activities, then information.
        val discover = main.tab(R.id.rbTabInfo).requireView()
        until { "李经理" in discover.texts() } // the user's broker among the activities
        discover.findViewById<View>(R.id.tvInformation).tap()
        until { "行业资讯" in discover.texts() }
        main.snap("main-discover")

        // Mine: the user and the assets.
        val mine = main.tab(R.id.rbTabMine).requireView()
        until { listOf("*三", "70,000.00", "50,000.00").all { it in mine.texts() } } // masked name, total assets, balance
        main.snap("main-mine")
    }
}
