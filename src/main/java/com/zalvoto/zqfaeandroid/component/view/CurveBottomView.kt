/*
 * Fills the view with a shape whose top is the view's top edge and whose bottom is a circular arc
 * spanning the full width. The arc and the closed path around it are rebuilt in onSizeChanged from
 * the size and curveHeight, then drawn with a fill paint in onDraw. A positive height bulges the
 * middle down to the bottom edge; a negative one cuts the middle up from the bottom edge by that
 * amount.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.ScreenUtil
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class CurveBottomView : View {
    private var curveHeight = 50f
    private var fillColor = Color.WHITE

    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttrs(attrs)
    }

    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fillColor
            style = Paint.Style.FILL_AND_STROKE
        }
    }
    private val path by lazy {
        Path()
    }

    private fun initAttrs(attrs: AttributeSet?) {
        super.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CurveBottomView)
        // Default is -50 dp, which takes the upward-cut branch.
        val curveHeightStart = typedArray.getDimension(
            0,
            -ScreenUtil.dp2px(context, 50f)
        )
        setCurveHeight(curveHeightStart)
        val color = typedArray.getColor(1, Color.WHITE)
        setFillColor(color)
        typedArray.recycle()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cHeight = abs(curveHeight)
        // Example: w = 80 and h = 100 allow a height of at most 40, so 50 throws.
        if (cHeight > min(h.toFloat(), w / 2f)) {
            throw Exception("curveHeight is set to be too large.")
        }
        // Radius of the circle through both bottom corners and the top of the curve
        val r =
            sqrt((w / 2.0).pow(2.0) + cHeight.toDouble().pow(2.0)) / (2 * cHeight / sqrt(
                (w / 2.0).pow(2.0) +
                        cHeight.toDouble().pow(2.0)
            ))
        path.reset()
        // Example for w = 400 and a height of 50: r = (200² + 50²) / (2·50) = 425, the arc starts
        // at asin(1 - 50/425) ≈ 61.9° and sweeps about 56.1°.
        if (curveHeight > 0) {
            // Circle centred r above the bottom edge; the clockwise arc runs from (w, h - c)
            // through (w/2, h) to (0, h - c).
            path.moveTo(w.toFloat(), h - cHeight)
            path.addArc(
                w / 2f - r.toFloat(),
                h - 2 * r.toFloat(),
                w / 2f + r.toFloat(),
                h.toFloat(),
                (asin(1 - cHeight / r) / (2 * Math.PI) * 360).toFloat(),
                ((Math.PI - asin(1 - cHeight / r) * 2) / (2 * Math.PI) * 360).toFloat()
            )
        } else {
            // Circle whose top sits c above the bottom edge; the negative sweep runs from (w, h)
            // up through (w/2, h - c) to (0, h).
            path.moveTo(w.toFloat(), h.toFloat())
            path.addArc(
                w / 2f - r.toFloat(),
                h - cHeight,
                w / 2f + r.toFloat(),
                h + 2 * r.toFloat() - cHeight,
                ((2 * Math.PI - asin(1 - cHeight / r)) / (2 * Math.PI) * 360).toFloat(),
                ((asin(1 - cHeight / r) * 2 - Math.PI) / (2 * Math.PI) * 360).toFloat()
            )
        }
        path.lineTo(0f, 0f)
        path.lineTo(w.toFloat(), 0f)
        path.close()
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPath(path, paint)

    }

    fun setFillColor(fillColor: Int) {
        this.fillColor = fillColor
        paint.color = fillColor
        postInvalidate()
    }

    /**
     * The path is built only in onSizeChanged, so a height set here shows after the next size
     * change.
     */
    fun setCurveHeight(curveHeight: Float) {
        this.curveHeight = curveHeight
        postInvalidate()
    }

}
