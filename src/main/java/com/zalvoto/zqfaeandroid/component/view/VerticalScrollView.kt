/*
 * Lets horizontal drags pass through to child views while the scroll view keeps vertical
 * scrolling. Each touch down position is recorded, and every later move is compared against it to
 * decide whether to intercept.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import kotlin.math.abs

/**
 * 自定义scrollView 处理手势滑动冲突问题
 * */
class VerticalScrollView : ScrollView {

    private var mDownPosX: Float = 0.0f
    private var mDownPosY: Float = 0.0f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            val x = ev.x
            val y = ev.y
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    mDownPosX = x
                    mDownPosY = y
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(x - mDownPosX)
                    val deltaY = abs(y - mDownPosY)
                    // 横向滑动时不拦截，交给子view处理
                    if (deltaX > deltaY) {
                        // For example, a move 30px across and 10px down is left to the child,
                        // while equal distances go to ScrollView's own handling.
                        return false
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
