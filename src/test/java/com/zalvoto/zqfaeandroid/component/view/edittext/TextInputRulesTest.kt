/*
 * Shows a code input and a clearable text field in a bare activity and checks their behaviour
 * through their public calls. show() sets the view as the activity's content and idles the main
 * looper so layout and posted work finish before any check. codeInput builds a four-cell code
 * field whose completion listener appends each finished code to the caller's list, so a test sees
 * both whether and how often completion fired.
 */
package com.zalvoto.zqfaeandroid.component.view.edittext

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.zalvoto.zqfaeandroid.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TextInputRulesTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Returns the same view so calls can chain on it.
     */
    private fun <T : View> show(view: T): T {
        activity.setContentView(LinearLayout(activity).apply { addView(view) })
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    private fun codeInput(completed: MutableList<String>) = show(MaterialCodeInputView(activity)).apply {
        setNumber(4)
        setOnCompleteListener(object : MaterialCodeInputView.OnInputCompleteListener {
            override fun onInputComplete(code: String) { completed += code }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun codeCompletesOnceEveryCellIsFilled() {
        val completed = mutableListOf<String>()
        val civ = codeInput(completed)
        // Two characters fill two of the four cells, so no code is complete yet.
        civ.getEditText().setText("12")
        // Idling a simulated second lets delayed work the view posts run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf<String>(), completed)
        // With 1 and 2 already held, the three new characters have only two cells left, so the
        // expected code is 1234 and the list holds it once.
        civ.getEditText().setText("345")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("1234"), completed)
    }

    @Test
    fun deleteClearsTheLastFilledCell() {
        val civ = codeInput(mutableListOf())
        civ.getEditText().setText("12")
        civ.getEditText().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals("1", civ.getCode())
    }

    @Test
    fun clearButtonShowsOnlyWithFocusAndTextAndClears() {
        val cet = show(ClearEditText(activity))
        val clear = cet.findViewById<View>(R.id.itvClear)
        cet.setText("abc")
        // Text alone is not enough; the clear button stays hidden until the field has focus.
        assertEquals(View.GONE, clear.visibility)
        cet.focus()
        assertEquals(View.VISIBLE, clear.visibility)

        Thread.sleep(600) // a click within 600 ms of another one is dropped
        clear.performClick()
        // A click after the wait both empties the text and hides the button again.
        assertEquals("", cet.getText())
        assertEquals(View.GONE, clear.visibility)
    }
}
