/*
 * Checks that SlideRefreshView and SlideLoadingView turn only while attached to a window. Started
 * views change rotateAngle, removed ones hold it still, and re-added ones turn again with no new
 * start call.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.app.Activity
import android.widget.FrameLayout
import com.zalvoto.zqfaeandroid.ui.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SpinnerRulesTest {

    @Test
    fun pullSpinnersRestOffTheWindowAndTurnAgainOnIt() {
        // Frames come only as the clock runs on, so the spinners turn at their own pace.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = FrameLayout(activity).also { activity.setContentView(it) }
        val refresh = SlideRefreshView(activity)
        val loadMore = SlideLoadingView(activity)
        fun angles() = listOf(refresh.rotateAngle, loadMore.rotateAngle)
        fun attach() = listOf(refresh, loadMore).forEach { frame.addView(it, 100, 100) }
        // Both angles must have moved; one moving is not enough.
        fun turnedSince(before: List<Int>) = angles().zip(before).all { (now, then) -> now != then }

        attach()
        refresh.start()
        loadMore.start()
        idle(100)
        val turning = angles()
        idle(100)
        assertTrue(turnedSince(turning))

        frame.removeAllViews()
        // The resting angles are read only after a short wait following removal, and are then
        // checked against a longer wait.
        idle(50)
        val resting = angles()
        idle(300)
        assertEquals(resting, angles())

        // No start call here: turning must resume from attaching alone.
        attach()
        idle(100)
        assertTrue(turnedSince(resting))
    }
}
