/*
 * Each helper works from the display metrics of the given context's resources or from its input
 * method service.
 */
package com.zalvoto.zqfaeandroid.util

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * 屏幕尺寸、单位换算与软键盘工具
 */
class ScreenUtil {

    companion object {

        /**
         * Example: at density 2.0, 16dp becomes 32px.
         */
        fun dp2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

        /**
         * scaledDensity includes the user's font size setting: at 3.0, 42px becomes 14sp.
         */
        fun px2sp(context: Context, px: Float): Float = px / context.resources.displayMetrics.scaledDensity

        fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        fun hideSoftKeyboard(context: Context, view: View?) {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A null view passes a null window token.
            manager.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        // 让输入框获得焦点并弹出软键盘
        fun showSoftKeyboard(window: Window, context: Context, view: View?) {
            view ?: return
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            // Focus comes first because showSoftInput acts on a view that has focus.
            view.requestFocus()
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
