package com.zalvoto.zqfaeandroid.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.component.view.Button
import com.zalvoto.zqfaeandroid.component.view.LoadingButton
import com.zalvoto.zqfaeandroid.component.view.edittext.ClearEditText
import com.zalvoto.zqfaeandroid.ui.activity.account.AccountInfoActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginActivity
import com.zalvoto.zqfaeandroid.ui.activity.login.LoginPasswordActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LoginMainActivity
import com.zalvoto.zqfaeandroid.ui.activity.main.LogoutMainActivity
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** The steps a user takes through the app, shared by the UI tests. */
val application: AppApplication get() = AppApplication.instance

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the clock on (button animations, delays) while requests answer, until the condition holds. */
fun until(condition: () -> Boolean) = waitFor { idle(100); condition() }

/** The texts shown on the activity's window. */
fun Activity.texts() = window.decorView.texts()

fun View.texts(): List<String> = mutableListOf<String>().also { collect(this, it) }

private fun collect(view: View, out: MutableList<String>) {
    if (view is TextView && view.isShown) out += view.text.toString()
    if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
}

/** Types into a text field (a plain one or the app's ClearEditText). */
fun Activity.type(id: Int, text: String) = when (val view = findViewById<View>(id)) {
    is ClearEditText -> view.setText(text)
    else -> (view as TextView).text = text
}

/** Taps the view (the app's buttons through their background). */
fun View.tap() {
    Thread.sleep(650) // taps within 600 ms of another one are dropped
    (if (this is Button || this is LoadingButton) findViewById<View>(R.id.flBackground) else this).performClick()
}

fun Activity.tap(id: Int) = findViewById<View>(id).tap()

/** The first shown text view below the view whose text is the given one. */
private fun findShownText(view: View, text: String): View? = when {
    view is TextView && view.isShown && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findShownText(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Taps the first shown view whose text is the given one. */
fun View.tapText(text: String) {
    var view: View? = null
    until { view = findShownText(this, text); view != null }
    var clickable = view!!
    while (!clickable.isClickable && clickable.parent is View) clickable = clickable.parent as View
    clickable.tap()
}

fun Activity.tapText(text: String) = window.decorView.tapText(text)

/** The activity the app started last, created and resumed. */
inline fun <reified T : Activity> next(): T {
    var intent: Intent? = null
    until { intent = shadowOf(application).nextStartedActivity; intent != null }
    assertEquals(T::class.java.name, intent!!.component!!.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

/** The logged-out main screen that [openLoginWith] started. */
lateinit var loggedOutMain: ActivityController<LogoutMainActivity>

/** From the app's logged-out main screen's login button to the phone's next step. */
fun openLoginWith(phone: String): LoginActivity {
    application.preference.userAgreePrivacyPolicy = true
    loggedOutMain = Robolectric.buildActivity(LogoutMainActivity::class.java).setup()
    until { loggedOutMain.get().findViewById<View>(R.id.btnLogin) != null }
    loggedOutMain.get().tap(R.id.btnLogin)
    return next<LoginActivity>().apply {
        type(R.id.cetPhone, phone)
        tap(R.id.lbNextStep)
    }
}

/** From the app's start through the login pages to the logged-in main screen. */
fun logInToMain(phone: String, password: String): LoginMainActivity {
    openLoginWith(phone)
    next<LoginPasswordActivity>().apply {
        type(R.id.cetPassword, password)
        tap(R.id.lbLogin)
    }
    until { application.userInfo != null }
    loggedOutMain.pause().resume()
    return next()
}

/** Switches the logged-in main screen to a tab (R.id.rbTabHomePage, rbTabFinance, rbTabInfo, rbTabMine) and gives its page. */
fun LoginMainActivity.tab(id: Int): Fragment {
    findViewById<View>(id).performClick()
    idle(500)
    val pager = findViewById<ViewPager>(R.id.vpMain)
    return (pager.adapter as FragmentStatePagerAdapter).getItem(pager.currentItem)
}

// ---- lists ----

/** The row of a list (RecyclerView) under this view that shows the text, scrolled into view. */
fun View.row(text: String): View {
    var found: View? = null
    until {
        found = recyclerViews(this).firstNotNullOfOrNull { list ->
            (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                idle(50)
                list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { text in it.texts() }
            }
        }
        found != null
    }
    return found!!
}

fun Activity.row(text: String) = window.decorView.row(text)

private fun recyclerViews(view: View): List<RecyclerView> = mutableListOf<RecyclerView>().also { out ->
    fun walk(v: View) {
        if (v is RecyclerView && v.isShown) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
}

/** A view of the dialog shown last, once it shows (a dialog fragment shows on a later frame). */
fun dialogView(id: Int): View {
    var view: View? = null
    until { view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id); view != null }
    return view!!
}

// ---- steps of the mine tab's pages (MineTest, HonorTest) ----

/** Taps an entry of the logged-in mine tab (R.id.llMyHold, R.id.tvFeedback ...), scrolling its list down to it. */
fun LoginMainActivity.openMineEntry(id: Int) {
    val page = tab(R.id.rbTabMine).view!!
    val list = page.findViewById<RecyclerView>(R.id.srvMain)
    var entry: View? = null
    until {
        entry = page.findViewById(id)
        if (entry?.isShown != true) list.scrollBy(0, 300)
        entry?.isShown == true
    }
    entry!!.tap()
}

/** Taps the view with the id in the list row (or card) that shows the text. */
fun View.tapInRow(text: String, id: Int) {
    var row: View? = null
    until { row = findShownText(this, text); row != null }
    var target: View? = null
    while (target == null) {
        row = row!!.parent as View
        target = row!!.findViewById(id)
    }
    target!!.tap()
}

fun Activity.tapInRow(text: String, id: Int) = window.decorView.tapInRow(text, id)

// ---- account, money and security steps ----

/** Taps the view with this text in the dialog shown last (a confirm or cancel button). */
fun tapInDialog(text: String) {
    until { ShadowDialog.getLatestDialog()?.isShowing == true && text in ShadowDialog.getLatestDialog().window!!.decorView.texts() }
    ShadowDialog.getLatestDialog().window!!.decorView.tapText(text)
}

/** Hands this finished activity's result to the activity that started it for a result. */
fun Activity.resultTo(caller: Activity) {
    shadowOf(caller).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    idle(100)
}

/** From the app's start through the mine tab's account row to the account page. */
fun openAccountInfo(phone: String, password: String): AccountInfoActivity {
    logInToMain(phone, password).openMineEntry(R.id.llAccountInfo)
    return next()
}

/** Waits until the activity shows the text (a message, a snack); on a time-out tells what it shows. */
fun Activity.waitForText(text: String) {
    try {
        until { texts().any { text in it } }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not shown; shown: ${texts()}, last toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}

// ---- pages of a pager (HonorTest, RequireTest) ----

/** The shown page of the pager (R.id.vpMain) in this view: the pages beside it are laid out too. */
fun View.page(): View {
    val pager = findViewById<ViewPager>(R.id.vpMain)
    return (pager.adapter as FragmentStatePagerAdapter).getItem(pager.currentItem).view!!
}

// ---- looking at a page ----

/**
 * Saves what the activity shows as DIR/NAME.png when run with -Dzqfae.pages=DIR and
 * -Drobolectric.graphicsMode=NATIVE (as AppStart draws the start), to look at a job's end.
 */
fun Activity.snap(name: String) {
    val dir = System.getProperty("zqfae.pages") ?: return
    idle(100)
    val root = window.decorView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File(dir).mkdirs()
    File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
