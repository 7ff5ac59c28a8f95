/*
 * Base for custom-drawn views that keeps the measured width and height in controlWidth and
 * controlHeight for subclasses. Both are 0 until the first measure. After that they are refreshed
 * in every onMeasure and, while the view is attached to a window, after each global layout through
 * a listener registered on attach and removed on detach.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

abstract class CanvasView : View {
    var controlWidth: Int = 0
    protected var controlHeight: Int = 0

    // Also refreshes the size after every global layout of the view tree while the view is
    // attached to a window.
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            controlWidth = measuredWidth
            controlHeight = measuredHeight
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow so a detached view is no longer
        // notified.
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        super.onDetachedFromWindow()
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        controlWidth = measuredWidth
        controlHeight = measuredHeight
    }
}
