/*
 * An edit text that reserves a band above its text and draws floatingLabelText there in the hint
 * colour, but only while the field holds text. The band's height is fixed once at construction and
 * lives in the top padding.
 */
package com.zalvoto.zqfaeandroid.component.view.edittext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.zalvoto.zqfaeandroid.util.ScreenUtil

/**
 * The text field inside ClearEditText: once it holds text, the hint is gone and
 * floatingLabelText shows small above the text instead.
 */
class MaterialEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    var floatingLabelText: CharSequence? = null
        set(value) {
            field = value
            // Redraw at once so a new or cleared label shows without waiting for the next text
            // change.
            invalidate()
        }

    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    init {
        // The label size is taken once from the text size at construction, so a later setTextSize
        // does not resize the label. For example, 16 px text gives a 12 px label.
        labelPaint.textSize = textSize * 0.75f
        // Room above the text for the label.
        val labelSpace = (labelPaint.textSize + ScreenUtil.dp2px(context, 4f)).toInt()
        // The band is added to the top padding only here. A later setPadding or setPaddingRelative
        // call that sets the top replaces it, and the label then overlaps the text.
        setPaddingRelative(paddingStart, paddingTop + labelSpace, paddingEnd, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val label = floatingLabelText
        // With an empty text the label is skipped, so the hint that super.onDraw shows is not
        // doubled. With no label nothing is drawn either.
        if (label.isNullOrEmpty() || text.isNullOrEmpty()) return
        labelPaint.color = currentHintTextColor
        // The canvas is shifted by the scroll offset, so adding scrollX and scrollY keeps the
        // label fixed while the text scrolls. Using the label size as the baseline puts the
        // label's glyphs inside the reserved band.
        canvas.drawText(
            label, 0, label.length,
            (scrollX + paddingLeft).toFloat(), scrollY + labelPaint.textSize, labelPaint
        )
    }
}
