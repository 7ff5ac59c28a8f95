/*
 * Decides, event by event, whether a horizontally scrolling list or its parent owns a touch
 * gesture. A down event blocks the parent from intercepting and records the raw screen position.
 * Each move compares the step since the last event on both axes and then stores the new position.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.abs

class BetterHRecyclerView : SharpRecyclerView {

    /**
     * Holds -1 until the first down event, then the raw screen position of the latest down or
     * move.
     */
    private var lastX: Float = -1f
    private var lastY: Float = -1f

    constructor(ctx: Context) : this(ctx, null)

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val currentX = ev.rawX
        val currentY = ev.rawY
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                lastX = currentX
                lastY = currentY
            }
            MotionEvent.ACTION_MOVE -> {
                // Keep the gesture while it is mostly horizontal, hand it to the parent otherwise
                val xDistance = abs(currentX - lastX)
                val yDistance = abs(currentY - lastY)
                // A step of 10 px across and 4 down keeps the parent blocked; 3 across and 8 down
                // lets it intercept; equal steps, including no movement, keep it blocked.
                parent.requestDisallowInterceptTouchEvent(xDistance >= yDistance)
                lastX = currentX
                lastY = currentY
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
