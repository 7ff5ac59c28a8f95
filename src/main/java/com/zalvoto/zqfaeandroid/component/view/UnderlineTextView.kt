/*
 * Draws a text view with a thin black underline, a thicker colored underline that can grow and
 * shrink across it, and an optional blinking vertical caret in its middle. onMeasure stores the
 * measured size that onDraw uses to place every line, tx holds the colored line's current end and
 * drawCaret decides whether the caret is drawn. showBottomLine and hideBottomLine each run a
 * one-off animator on tx, while one shared repeating animator fades the caret by changing its
 * paint alpha. showCaret, hideCaret and the window attach and detach callbacks pause or resume
 * that shared animator instead of restarting it.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.ScreenUtil

/**
 * 自定义TextView
 * 具有下划线同时还可以绘制游标
 * */
class UnderlineTextView : AppCompatTextView {

    private var widthSize: Int = 0
    private var heightSize: Int = 0

    /**
     * Right end, in pixels, of the colored underline; onDraw draws that line only while this is
     * above 0.
     */
    private var tx: Float = 0.toFloat()
    private var drawCaret = false

    /**
     * 游标动画
     * */
    private val caretAnimator: ValueAnimator by lazy {
        // Alpha keyframes are spaced evenly over 1100 ms, so there are six segments of about 183
        // ms each: the caret stays invisible, fades in, holds fully opaque for two segments, fades
        // out and stays invisible again before the cycle repeats.
        ValueAnimator.ofInt(0, 0, 255, 255, 255, 0, 0).apply {
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            duration = 1100L   //运行1.1s
            addUpdateListener { animation ->
                caretPaint.alpha = animation.animatedValue as Int
                // Redraw so that onDraw uses the new alpha on caretPaint.
                postInvalidate()
            }
        }
    }

    /**
     * 绘制文字下的黑色横线画笔
     */
    private val linePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = ScreenUtil.dp2px(context, 1f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = Color.BLACK
        }
    }

    /**
     * 绘制文字下的带颜色横线画笔
     */
    private val coverPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = ScreenUtil.dp2px(context, 3f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = ContextCompat.getColor(context, R.color.primaryDark)
        }
    }

    /**
     * 绘制文字间的游标的画笔
     * */
    private val caretPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = ScreenUtil.dp2px(context, 2f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = ContextCompat.getColor(context, R.color.primaryDark)
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val padding = ScreenUtil.dp2px(context, 12f).toInt()
        setPadding(0, padding, 0, padding)
        // Starting and at once pausing leaves the animator paused, so the isPaused checks in
        // showCaret and onAttachedToWindow can resume it later; resume has no effect on an
        // animator that was never paused.
        post {
            caretAnimator.start()
            caretAnimator.pause()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // These are the measured sizes, i.e. the final width and height for every spec mode.
        widthSize = measuredWidth
        heightSize = measuredHeight
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resume only if the caret was requested, so a view whose caret was hidden does not start
        // blinking again when it is reattached.
        if (drawCaret && caretAnimator.isPaused) {
            caretAnimator.resume()
        }
    }

    override fun onDetachedFromWindow() {
        if (!caretAnimator.isPaused) {
            caretAnimator.pause()
        }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Both underlines sit 1dp above the bottom edge of the measured view.
        val height = heightSize.toFloat() - ScreenUtil.dp2px(context, 1f) //Y轴坐标
        val width = widthSize.toFloat()
        //  底层线条
        canvas?.drawLine(0f, height, width, height, linePaint)
        //  带颜色的线条
        if (tx > 0) {
            canvas?.drawLine(0f, height, tx, height, coverPaint)
        }
        //  绘制输入光标
        if (drawCaret) {
            val lineHeight = ScreenUtil.dp2px(context, 6f)
            // The caret is centered horizontally and runs from 18dp below the top to 15dp above
            // the bottom, so for a 48dp-tall view it spans 18dp to 33dp.
            canvas?.drawLine(widthSize / 2f, lineHeight * 3f, widthSize / 2f, heightSize - lineHeight * 2.5f, caretPaint)
        }
    }

    /**
     * 显示闪烁的光标
     * */
    fun showCaret() {
        drawCaret = true
        if (caretAnimator.isPaused) {
            caretAnimator.resume()
        }
    }

    /**
     * 隐藏闪烁的光标
     * */
    fun hideCaret() {
        drawCaret = false
        if (!caretAnimator.isPaused) {
            caretAnimator.pause()
        }
    }

    fun showBottomLine() {
        // Grows the colored line from 0 to the measured width over 380 ms; widthSize is read now,
        // so before the first measure it is 0 and no colored line appears.
        val animator = ValueAnimator.ofFloat(0f, widthSize.toFloat())
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 380
        animator.addUpdateListener { va ->
            tx = va.animatedValue as Float
            postInvalidate()
        }
        animator.start()
    }

    fun hideBottomLine() {
        // Shrinks the colored line from the full measured width to 0 over 380 ms, starting at the
        // full width whatever tx currently holds.
        val animator = ValueAnimator.ofFloat(widthSize.toFloat(), 0f)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 380
        animator.addUpdateListener { va ->
            tx = va.animatedValue as Float
            postInvalidate()
        }
        animator.start()
    }

}
