package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

/**
 * Base for custom-drawn views; keeps controlWidth and controlHeight equal to the latest measured
 * size.
 */
abstract class CanvasView : View {
    var controlWidth: Int = 0
    protected var controlHeight: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Also refreshes the size after every global layout of the view tree; the listener is
        // never removed.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                controlWidth = measuredWidth
                controlHeight = measuredHeight
            }
        })
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        controlWidth = measuredWidth
        controlHeight = measuredHeight
    }
}
