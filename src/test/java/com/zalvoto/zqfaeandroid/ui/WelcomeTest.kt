/*
 * Checks the start-up pages: the welcome page shows the image the server names, or the default
 * image when the server has no enabled page or does not answer. It also checks where the app goes
 * next after the welcome page times out. Each test builds activities with Robolectric and moves
 * the main looper's clock on by hand so delayed work runs.
 */
package com.zalvoto.zqfaeandroid.ui

import android.os.Looper
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.ui.activity.welcome.IntroduceActivity
import com.zalvoto.zqfaeandroid.ui.activity.welcome.WelcomeActivity
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @get:Rule
    val app = AppServer()

    private val preference get() = AppApplication.instance.preference

    /**
     * The image view's controller string contains the URI it loads, so the tests compare by
     * substring.
     */
    private fun shownUri(activity: WelcomeActivity) =
            activity.findViewById<SimpleDraweeView>(R.id.sdvMain).controller.toString()

    @Test
    fun welcomeShowsThePageTheServerGives() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The welcome page fetches the link page from the server and stores it in preferences;
        // this waits for that store.
        waitFor { preference.welcomeLinkPage != null }
        shadowOf(Looper.getMainLooper()).idle()
        val imageUrl = app.server.state().activeWelcomePage().imageUrl
        assertEquals(imageUrl, preference.welcomeLinkPage!!.imageUrl)
        assertTrue(shownUri(welcome), shownUri(welcome).contains(imageUrl))
    }

    @Test
    fun welcomeShowsTheDefaultImageWhenTheServerHasNoneOrIsDown() {
        // With every page disabled, the server has none to give and nothing is stored.
        app.server.state().welcomePages.forEach { it.enabled = false }
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Real time for the request to answer before the looper runs what it posted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(preference.welcomeLinkPage)
        assertTrue(shownUri(welcome), shownUri(welcome).contains("res:/" + R.mipmap.init_default))

        // With the server stopped, the request cannot succeed, and the default image must still be
        // shown.
        app.server.stop()
        val offline = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertTrue(shownUri(offline).contains("res:/" + R.mipmap.init_default))
    }

    @Test
    fun firstStartGoesThroughTheIntroToTheMainScreen() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Four seconds on the clock lets the welcome page's timer start the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val intro = shadowOf(welcome).nextStartedActivity
        assertEquals(IntroduceActivity::class.java.name, intro.component!!.className)

        val introduce = Robolectric.buildActivity(IntroduceActivity::class.java, intro).setup().get()
        val pager = introduce.findViewById<ViewPager>(R.id.vpStep)
        pager.currentItem = pager.adapter!!.count - 1
        shadowOf(Looper.getMainLooper()).idle()
        (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }.single { it.hasOnClickListeners() }.performClick()
        assertEquals("com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity",
                shadowOf(introduce).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartGoesStraightToTheMainScreen() {
        // Called for its effect: after this call the next start is treated as a later one and
        // skips the intro.
        preference.isFirstRun()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity",
                shadowOf(welcome).nextStartedActivity.component!!.className)
    }
}
