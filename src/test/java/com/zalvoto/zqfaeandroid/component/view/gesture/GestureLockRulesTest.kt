/*
 * Drives a real GestureLockView with synthetic touch events and records each listener call as a
 * short string in events, so a test checks the whole sequence of reports in one assertion. The
 * view is sized and laid out to exactly 300 px before the listener is set, and draw() turns point
 * indices into the centres of that layout. Each test gets a new instance, so the list and the
 * view's remembered first pattern start empty.
 */
package com.zalvoto.zqfaeandroid.component.view.gesture

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GestureLockRulesTest {

    private val events = mutableListOf<String>()

    /** A 300 px 3×3 lock (points 76 px, 36 px apart) that logs what it reports. */
    private val lock = GestureLockView(RuntimeEnvironment.getApplication()).apply {
        val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        measure(spec, spec)
        layout(0, 0, 300, 300)
        // Measuring and laying out again after the pre-draw dispatch makes whatever the view
        // prepares in its pre-draw listener go through a full layout before any touch.
        viewTreeObserver.dispatchOnPreDraw()
        measure(spec, spec)
        layout(0, 0, 300, 300)
        setGestureLockListener(object : GestureLockView.GestureLockListener {
            override fun firstSetGesture(gesture: List<Int>) { events += "first $gesture" }
            override fun secondSetGesture(gesture: List<Int>, equal: Boolean) { events += "second $equal" }
            override fun verifyGesture(equal: Boolean) { events += "verify $equal" }
            override fun fewPoints(leastCount: Int) { events += "few $leastCount" }
        })
    }

    /** Drags the finger over the given points (0..8, row by row). */
    private fun draw(vararg points: Int) {
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, p: Int) {
            // Column p % 3 and row p / 3; centres lie 112 px apart (76 + 36) starting at 38 px,
            // half a point, so point 5 is touched at (262, 150).
            val x = (p % 3 * 112 + 38).toFloat()
            val y = (p / 3 * 112 + 38).toFloat()
            lock.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        touch(MotionEvent.ACTION_DOWN, points[0])
        // The moves start at the first point again, so one drag passes every given point in order
        // before the finger lifts on the last one.
        points.forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, points.last())
    }

    @Test
    fun patternNeedsFourPoints() {
        draw(0, 1, 4)
        assertEquals(listOf("few 4"), events)
    }

    @Test
    fun crossingAPointTakesItIn() {
        draw(0, 2, 8, 6)
        // Drawing 0, 2, 8, 6 crosses 1, 5 and 7 on the way, and the report lists them in the order
        // passed.
        assertEquals(listOf("first [0, 1, 2, 5, 8, 7, 6]"), events)
    }

    @Test
    fun secondDrawingMustRepeatTheFirst() {
        draw(0, 1, 2, 5)
        draw(0, 1, 2, 4)
        draw(0, 1, 2, 5)
        // After a mismatched second drawing, the next one is compared against the first pattern
        // again.
        assertEquals(listOf("first [0, 1, 2, 5]", "second false", "second true"), events)
    }

    @Test
    fun storedPatternMatchesOnlyInTheSameOrder() {
        lock.setRightGesture(intArrayOf(0, 3, 6, 7))
        // The same four points in reverse order do not match.
        draw(7, 6, 3, 0)
        draw(0, 3, 6, 7)
        assertEquals(listOf("verify false", "verify true"), events)
    }
}
