/*
 * Fills the area under a circular arc that spans the view's top edge and leaves the rest
 * transparent. The curve height and fill colour come from XML attributes or the setters.
 * onSizeChanged turns them and the view size into a closed path, and onDraw paints that path. A
 * positive height puts the arc's ends at that depth, with its middle touching the top; a negative
 * height does the reverse.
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

/**
 * Path.addArc(left, top, right, bottom, startAngle, sweepAngle) 操作是在一个不可见的矩形里进行绘制。
 */
class CurveTopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var curveHeight: Float = 50F

    private var fillColor: Int = Color.WHITE

    //region lazy initial
    private val paint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        style = Paint.Style.FILL_AND_STROKE
    } }

    private val path: Path by lazy { Path() }
    //endregion

    init {
        initAttrs(attrs)
    }

    fun setCurveHeight(curveHeight: Float) {
        this.curveHeight = curveHeight
        // This only redraws the view; the path's shape is rebuilt from curveHeight in
        // onSizeChanged.
        postInvalidate()
    }

    fun setFillColor(fillColor: Int) {
        this.fillColor = fillColor
        // The paint is lazy, so the first call from initAttrs creates it, and it already reads the
        // updated fillColor.
        paint.color = fillColor
        postInvalidate()
    }

    private fun initAttrs(attrs: AttributeSet?) {
        super.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))

        val array = context.obtainStyledAttributes(attrs, R.styleable.CurveTopView)

        // Attributes are read by index within R.styleable.CurveTopView, and the height defaults to
        // 50dp.
        setCurveHeight(array.getDimension(0, ScreenUtil.dp2px(context, 50F)))
        setFillColor(array.getColor(1, Color.WHITE))

        array.recycle()
        isClickable = true
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        val fWidth = width.toFloat()
        val fHeight = height.toFloat()
        val absCurve = abs(curveHeight)
        // Limiting the height to half the width keeps the radius at least as large as the height,
        // so ratio stays in [0,1) for asin.
        if (absCurve > min(fHeight, fWidth / 2)) throw Exception("curveHeight is set to be too large.")

        // This reduces to (w²/4 + h²)/(2h), the circle through both chord ends with sagitta h; for
        // example, width 200 and h 50 give 125.
        val radius = (sqrt((fWidth / 2.0).pow(2) + absCurve.toDouble().pow(2)) / (absCurve / sqrt((fWidth / 2.0).pow(2) + absCurve.toDouble().pow(2)) * 2)).toFloat()
        path.reset()

        if (curveHeight > 0) {// 顶边弧线，凹
            path.moveTo(fWidth, absCurve)
            val ratio = ((radius - absCurve) / radius).toDouble()
            // With ratio 0.6, asin is about 36.87°, so the arc starts at 323.13°, the point
            // (width, h), and sweeps -106.26° through (width/2, 0) to (0, h).
            val startAngle: Float = (2 * Math.PI - asin(ratio).toFloat()).toFloat()
            val sweepAngle: Float = ((Math.PI * -1) + 2 * asin(ratio).toFloat()).toFloat()
            path.addArc(fWidth / 2 - radius, 0F, fWidth / 2 + radius, radius * 2, (startAngle * 360 / (Math.PI * 2)).toFloat(), (sweepAngle * 360 / (Math.PI * 2)).toFloat())
        } else {// 顶边弧线，凸
            path.moveTo(fWidth, 0f)
            val ratio = ((radius - absCurve) / radius).toDouble()
            // Here the circle's centre is at y = h - radius, and the arc goes from 36.87° at
            // (width, 0) clockwise through (width/2, h) to (0, 0).
            val startAngle: Float = asin(ratio).toFloat()
            val sweepAngle: Float = (Math.PI - 2 * asin(ratio).toFloat()).toFloat()
            path.addArc(fWidth / 2 - radius, absCurve - 2 * radius, fWidth / 2 + radius, absCurve, (startAngle * 360 / (Math.PI * 2)).toFloat(), (sweepAngle * 360 / (Math.PI * 2)).toFloat())
        }

        // addArc starts a new contour, so these lines run down from the arc's left end and across
        // the bottom, and close returns to the arc's right end.
        path.lineTo(0F, fHeight)
        path.lineTo(fWidth, fHeight)
        path.close()

        postInvalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPath(path, paint)
    }
}
