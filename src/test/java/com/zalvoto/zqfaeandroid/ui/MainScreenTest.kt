/*
 * Tests how the logged-out main screen starts up in Robolectric. The welcome page hands over to
 * LogoutMainActivity, the four tabs switch the pager, and the privacy prompt returns until agreed
 * and is then followed by the version check. A newer version is downloaded to disk and offered for
 * install, and two back presses exit. fromStart builds WelcomeActivity, lets four seconds of
 * main-looper time pass and builds the main activity from the intent the welcome page started. The
 * dialogs helper finds dialog fragments at the activity's top level and one level down.
 */
package com.zalvoto.zqfaeandroid.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.dialog.CheckUpdateDialog
import com.zalvoto.zqfaeandroid.component.dialog.DownloadProgressDialog
import com.zalvoto.zqfaeandroid.component.dialog.PrivacyPolicyDialog
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.welcome.WelcomeActivity
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val app = AppServer()

    /**
     * This is a getter, so each use reads the preference of the current application instance.
     */
    private val preference get() = AppApplication.instance.preference

    /**
     * idleFor moves the main looper's clock forward and runs the tasks that fall due. With 0 it
     * runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun fromStart(): LogoutMainActivity {
        preference.isFirstRun()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(4)
        val main = shadowOf(welcome).nextStartedActivity
        assertEquals(LogoutMainActivity::class.java.name, main.component!!.className)
        return Robolectric.buildActivity(LogoutMainActivity::class.java, main).setup().get()
    }

    private inline fun <reified T : Fragment> LogoutMainActivity.dialogs() =
            supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<T>()

    @Test
    fun mainScreenOpensAfterWelcomeAndItsTabsSwitch() {
        preference.userAgreePrivacyPolicy = true
        val main = fromStart()
        val pager = main.findViewById<ViewPager>(R.id.vpMain)
        val tabs = listOf(R.id.rbTabHomePage, R.id.rbTabFinance, R.id.rbTabInfo, R.id.rbTabMine)
        val contents = listOf(R.id.llCompany, R.id.btnLogin, R.id.cvCentersConstruct, R.id.cvHead)
        // Going from the last tab back to the first means each click moves the pager away from
        // where the previous step left it.
        for (index in tabs.indices.reversed()) {
            main.findViewById<RadioButton>(tabs[index]).performClick()
            idle()
            assertEquals(index, pager.currentItem)
            val page = (pager.adapter as FragmentStatePagerAdapter).getItem(index)
            assertTrue(page.isResumed)
            // Each tab's page must hold its own marker view, so a check passes only if the right
            // fragment was shown.
            assertTrue(page.view!!.findViewById<View>(contents[index]) != null)
        }
    }

    @Test
    fun privacyPromptComesUntilAgreedThenTheVersionIsChecked() {
        val first = fromStart()
        // Until the user agrees, the first start shows exactly one privacy dialog.
        assertEquals(1, first.dialogs<PrivacyPolicyDialog>().size)
        first.finish()

        // A new activity, built after the first is finished, must show the prompt again because
        // nothing was agreed yet.
        val again = Robolectric.buildActivity(LogoutMainActivity::class.java).setup().get()
        idle()
        val prompt = again.dialogs<PrivacyPolicyDialog>().single()
        prompt.dialog!!.window!!.decorView.findViewById<View>(R.id.btnAgree).tap()
        // Tapping agree stores the consent at once. After four seconds of looper time, the version
        // check dialog must appear.
        assertTrue(preference.userAgreePrivacyPolicy)
        idle(4)
        waitFor { again.dialogs<CheckUpdateDialog>().isNotEmpty() }

        val later = Robolectric.buildActivity(LogoutMainActivity::class.java).setup().get()
        idle()
        // The agreement persists in preferences, so a third start shows no prompt.
        assertTrue(later.dialogs<PrivacyPolicyDialog>().isEmpty())
    }

    @Test
    fun newerVersionIsDownloadedWithProgressToDisk() {
        preference.userAgreePrivacyPolicy = true
        // Storage permission, a connected Wi-Fi network and (below) the right to request installs
        // are all set before the update is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val main = fromStart()
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        idle(4)
        waitFor { main.dialogs<CheckUpdateDialog>().isNotEmpty() }
        val progress = mutableListOf<String>()
        // These callbacks are registered after the check dialog exists and before the tap, so the
        // list records only the progress dialog's attach and detach, in that order. Passing false
        // limits them to this manager's own fragments.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                if (f is DownloadProgressDialog) progress += "shown"
            }

            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                if (f is DownloadProgressDialog) progress += "closed"
            }
        }, false)
        val update = main.dialogs<CheckUpdateDialog>().single()
        update.dialog!!.window!!.decorView.findViewById<View>(R.id.btnUpdate).tap() // after the app's 600 ms guard against double taps
        idle(1)
        var install: Intent? = null
        // Every newly started intent is taken in turn until one is an ACTION_VIEW, so any other
        // activity started meanwhile is skipped.
        waitFor { install = shadowOf(main).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        idle()
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The downloaded file must exist in fileDiskDir with some content, and the progress dialog
        // must have been shown and then closed.
        assertTrue(File(AppApplication.instance.fileDiskDir, "zqfae-2.1.0.apk").length() > 0)
        assertEquals(listOf("shown", "closed"), progress)
    }

    @Test
    fun backTwiceExits() {
        preference.userAgreePrivacyPolicy = true
        val main = Robolectric.buildActivity(LogoutMainActivity::class.java).setup().get()
        // One press is a key-down followed by a key-up.
        val back = {
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        back()
        // The first press only warns with a toast and keeps the screen open. The second press
        // finishes it.
        assertFalse(main.isFinishing)
        assertEquals(main.getString(R.string.pressBackAgain2Exit), ShadowToast.getTextOfLatestToast())
        back()
        assertTrue(main.isFinishing)
    }
}
