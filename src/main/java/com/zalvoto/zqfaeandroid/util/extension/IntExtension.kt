/*
 * Shows the receiver as a string resource id in a Toast, short by default.
 */
package com.zalvoto.zqfaeandroid.util.extension

import android.content.Context
import android.widget.Toast

/**
 * 扩展 toast
 */
fun Int.toast(context: Context, isShort: Boolean = true) {
    Toast.makeText(context, this, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}
