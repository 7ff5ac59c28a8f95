/*
 * Tunes LinearSmoothScroller's speed and alignment.
 */
package com.zalvoto.zqfaeandroid.component.layout

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class ItemLinearSmoothScroller : LinearSmoothScroller{

    val context: Context;

    constructor(context: Context) : super(context){
        this.context = context;
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel: at 480 dpi this gives 150/480 = 0.3125.
        return 150f / displayMetrics.densityDpi;
    }

    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
        // This always aligns the view's start with the parent's start, whatever snapPreference
        // says. For example, viewStart 300 and boxStart 0 give -300.
        return (boxStart - viewStart);
    }

}
