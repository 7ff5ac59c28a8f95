package com.zalvoto.zqfaeandroid.ui

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.http.WebRequest
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoggedInMainTest {
    @get:Rule
    val app = AppServer()

    @Test
    fun loggedInMainScreenSwitchesItsTabsAndShowsTheUser() {
        AppApplication.instance.preference.userAgreePrivacyPolicy = true
        var user: JsonObject? = null
        WebRequest.post("{'phone' : '13800000002', 'password' : '${"Qwe12345".toMd5()}'}", "uc/login",
                onSuccess = { user = it[0].asJsonObject })
        waitFor { user != null }
        AppApplication.instance.setLoginUserInfo(user!!)

        val main = Robolectric.buildActivity(LoginMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        val tabs = listOf(R.id.rbTabHomePage, R.id.rbTabFinance, R.id.rbTabInfo, R.id.rbTabMine)
        val contents = listOf(R.id.brvMain, R.id.tvOptimal, R.id.tvActivity, R.id.tvName)
        for (index in tabs.indices.reversed()) {
            main.findViewById<RadioButton>(tabs[index]).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(index, pager.currentItem)
            val page = (pager.adapter as FragmentStatePagerAdapter).getItem(index)
            assertTrue(page.isResumed)
            assertTrue(page.view!!.findViewById<View>(contents[index]) != null)
        }
        val mine = (pager.adapter as FragmentStatePagerAdapter).getItem(3)
        // A user without a name is shown by the masked phone.
        assertEquals("138****0002", mine.view!!.findViewById<TextView>(R.id.tvName).text.toString())
    }
}
