/*
 * A text view that replaces its typeface with the font in assets/fonts/iconfont.ttf when it is
 * constructed, so the characters it shows are drawn from that icon font.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

class IconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyleAttr) {

    init{
        typeface = Typeface.createFromAsset(context.assets, "fonts/iconfont.ttf")
    }
}
