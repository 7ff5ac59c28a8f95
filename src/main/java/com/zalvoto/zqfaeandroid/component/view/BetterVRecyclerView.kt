/*
 * Remembers the last disallow-intercept request made on this list and clears it, here and up the
 * parent chain, when an up event arrives, so the next gesture starts with interception allowed.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class BetterVRecyclerView : SharpRecyclerView {

    private var disallowInterceptTouchEvent = false

    constructor(ctx: Context) : this(ctx, null)

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        disallowInterceptTouchEvent = disallowIntercept
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun dispatchTouchEvent(ev: MotionEvent) =
        if (ev.action == MotionEvent.ACTION_UP) {
            // Only the plain up action resets it; a cancel event leaves the last request in place.
            requestDisallowInterceptTouchEvent(false)
            super.dispatchTouchEvent(ev)
        } else if (disallowInterceptTouchEvent) super.dispatchTouchEvent(ev)
        else super.dispatchTouchEvent(ev)

}
