/*
 * Draws a circular pull-to-refresh indicator on a canvas and moves it through three phases held in
 * loadingState. While in START, callers feed a pull amount through update(), and drawStartPath
 * folds a V shape into a line and then a 300-degree arc, keeping that shape in the shared path and
 * a turn in rotateAngle. start() switches to LOADING and spins the stored path with a repeating
 * animator. stop() cancels the spin, which settles the rotation and hands off to
 * startEndAnimation. The END phase reshapes the arc into a tick or a cross, grows a circle, then
 * notifies StopCompleteListener; reset() returns to START.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator

import com.zalvoto.zqfaeandroid.R
import kotlin.math.abs

class SlideRefreshView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) : CanvasView(context, attrs, defStyleAttr) {

    /**
     * Selects which draw routine onDraw uses; only start(), startEndAnimation() and reset() change
     * it.
     */
    private var loadingState = LoadingState.START
    private var centerPt = Point(0, 0)
    private var radius = 0
    /**
     * Square around the circle; every arc is cut from it, with 90 degrees at the bottom point and
     * angles growing clockwise.
     */
    private var controlArcRect = RectF(0F, 0F, 0F, 0F)
    /**
     * Reused between frames: drawStartPath and the end routines rebuild it, while drawLoadingPath
     * only redraws whatever the last start-phase frame left in it.
     */
    private val path = Path()


    /**
     * Arc length in degrees, leaving a 60-degree gap; the end routines place the arc's far end
     * from 360 minus this value.
     */
    private val sweepAngle = 300

    /**
     * Pull amount at which the start shape becomes the full arc; half of it marks the point where
     * the V has collapsed into a vertical line.
     */
    private var startPathCriticalValue = 10000
    private var startPathCurValue = 0
    /**
     * Fixed scale for the end animation, which counts endPathCurValue from 0 up to it.
     */
    private var endPathCriticalValue = 10000
    private var endPathCurValue = 0

    private var strokeWidth = 1f
    private var strokeColor = Color.BLACK
    private var positiveStrokeColor = Color.GREEN
    private var negativeStrokeColor = Color.RED
    /**
     * Chooses the tick (true) or cross (false) ending; the layout attribute defaults it to true.
     */
    var isPositiveEnd = false

    private var loadingAnimator: ValueAnimator? = null
    /**
     * Canvas rotation in degrees around the centre. The pull in drawStartPath writes it first,
     * then the spin and settle animators, so the spin picks up where the pull left off.
     */
    internal var rotateAngle = 0

    private var listener: StopCompleteListener? = null

    /**
     * Stroke-only paint; the setters in init overwrite its width and color, and the end routines
     * later change its color as well.
     */
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = Color.BLACK
        }
    }

    init {
        context.obtainStyledAttributes(attrs, R.styleable.SlideRefreshView).apply {
            setCriticalValue(getInt(R.styleable.SlideRefreshView_criticalValue, startPathCriticalValue))
            isPositiveEnd = getBoolean(R.styleable.SlideRefreshView_positiveEnd, true)
            setStrokeWidth(getDimension(R.styleable.SlideRefreshView_strokeWidth, strokeWidth))
            setStrokeColor(getColor(R.styleable.SlideRefreshView_strokeColor, Color.BLACK))
            setPositiveStrokeColor(getColor(R.styleable.SlideRefreshView_positiveStrokeColor, Color.GREEN))
            setNegativeStrokeColor(getColor(R.styleable.SlideRefreshView_negativeStrokeColor, Color.RED))
            recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Inset by the stroke width so the stroke stays inside the view: w=200, h=120 and stroke 4
        // give radius 56 and centre (100, 60).
        radius = (Math.min(w, h) / 2f - strokeWidth).toInt()
        centerPt = Point((w / 2f).toInt(), (h / 2f).toInt())
        controlArcRect = RectF(
                (centerPt.x - radius).toFloat(),
                (centerPt.y - radius).toFloat(),
                (centerPt.x + radius).toFloat(),
                (centerPt.y + radius).toFloat())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes only an animator that onDetachedFromWindow paused.
        if (loadingAnimator?.isPaused == true) {
            loadingAnimator?.resume()
        }
    }

    // The spinner repeats until stop(), so it pauses while the view is off the window.
    override fun onDetachedFromWindow() {
        if (loadingAnimator?.isRunning == true) {
            loadingAnimator?.pause()
        }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            when (loadingState) {
                LoadingState.START -> {
                    drawStartPath(it)
                }

                LoadingState.LOADING -> {
                    drawLoadingPath(it)
                }

                LoadingState.END -> {
                    // The end shape is drawn first, then drawFinishPath strokes a growing circle
                    // with the same paint, so the circle takes the success or failure color once
                    // that shape sets it.
                    if (isPositiveEnd)
                        drawEndPositivePath(it)
                    else
                        drawEndNegativePath(it)

                    drawFinishPath(it)
                }
            }
        }
    }


    /**
     * Affects only the start phase; endPathCriticalValue is separate.
     */
    fun setCriticalValue(criticalValue: Int) {
        startPathCriticalValue = criticalValue
    }

    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
        paint.strokeWidth = strokeWidth
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        // Base color; reset() restores the paint to it after an end phase has replaced it.
        paint.color = strokeColor
    }

    fun setPositiveStrokeColor(positiveStrokeColor: Int) {
        this.positiveStrokeColor = positiveStrokeColor
    }

    fun setNegativeStrokeColor(negativeStrokeColor: Int) {
        this.negativeStrokeColor = negativeStrokeColor
    }

    fun setStopCompleteListener(listener: StopCompleteListener?) {
        this.listener = listener
    }

    /**
     * Pull amount for the start phase. It is redrawn through postInvalidate, so it may be called
     * off the UI thread, and it has no visible effect once loading begins.
     */
    fun update(curValue: Int) {
        startPathCurValue = curValue
        postInvalidate()
    }


    fun start() {
        // The state switches even when a spin is already running; in that case the method returns
        // early and keeps the current animator.
        loadingState = LoadingState.LOADING
        if (loadingAnimator?.isRunning == true) return

        // Counts down 360 degrees from the current angle, so the spin continues from the pulled
        // rotation without a jump. It turns counterclockwise, one turn per 720 ms, with no end
        // until cancelled.
        loadingAnimator = ValueAnimator.ofInt(rotateAngle, rotateAngle - 360).apply {
            duration = 720
            interpolator = LinearInterpolator()
            repeatCount = -1
            repeatMode = ValueAnimator.RESTART
            addUpdateListener {
                rotateAngle = it.animatedValue as Int
                postInvalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {

                }

                // Reached through stop(). The settle step keeps turning the same way to the
                // nearest upright position: a positive angle runs down to 0 and a negative one to
                // -360, which look the same.
                override fun onAnimationCancel(animation: Animator?) {
                    if (rotateAngle != 0) {
                        ValueAnimator.ofInt(
                                rotateAngle,
                                if (rotateAngle > 0) 0 else -360).apply {
                            // Two milliseconds per degree left: 45 settles to 0 in 90 ms, and -100
                            // settles to -360 in 520 ms.
                            duration = abs(if (rotateAngle > 0) -rotateAngle * 2 else (-360 - rotateAngle) * 2).toLong()
                            interpolator = LinearInterpolator()
                            addUpdateListener {
                                rotateAngle = it.animatedValue as Int
                                postInvalidate()
                            }
                            addListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator?) {

                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                    // The end animation begins only once the path is upright
                                    // again, so its arc pieces line up with the bottom start
                                    // point.
                                    startEndAnimation()
                                }

                                override fun onAnimationCancel(animation: Animator?) {

                                }

                                override fun onAnimationRepeat(animation: Animator?) {

                                }

                            })
                        }.start()
                    } else {
                        // Already upright, so the end animation starts at once.
                        startEndAnimation()
                    }
                }

                override fun onAnimationRepeat(animation: Animator?) {

                }

            })
        }
        loadingAnimator?.start()
    }

    fun stop() {
        // Without a running spin nothing happens, so no end animation runs and the listener is not
        // called.
        if (loadingAnimator?.isRunning == true) {
            loadingAnimator?.cancel()
        }
    }


    /**
     * Needed before a new pull, since it also restores the base color that the end phase replaced.
     * endPathCurValue is left as it is, but only the END routines read it.
     */
    fun reset() {
        loadingState = LoadingState.START
        rotateAngle = 0
        startPathCurValue = 0
        paint.color = strokeColor
        postInvalidate()
    }


    /**
     * Called only once the spin has settled; this animator runs once and does not repeat.
     */
    internal fun startEndAnimation() {
        loadingState = LoadingState.END

        // Counts endPathCurValue up over 300 ms, speeding up as it goes. The first half unwinds
        // the arc into two straight strokes, and the second half bends those strokes into the
        // final shape.
        ValueAnimator.ofInt(0, endPathCriticalValue).apply {
            duration = 300
            interpolator = AccelerateInterpolator(1.2f)
            addUpdateListener {
                endPathCurValue = it.animatedValue as Int
                postInvalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    // Fires after the full count, when the final shape and circle have been drawn.
                    listener?.onComplete()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }

            })
        }.start()
    }

    private fun drawStartPath(canvas: Canvas) {
        path.reset()

        // First half of the pull: the V's ends slide in from the circle's left and right edges
        // while its tip drops. With radius 100 and critical 10000, a pull of 2500 gives offset 50,
        // so the ends sit 50 px from the centre and the tip 50 px below it. At 5000 all three
        // points collapse onto a line from the centre to the bottom.
        if (startPathCurValue <= startPathCriticalValue / 2f) {
            val offsetX = (startPathCurValue / (startPathCriticalValue / 2f) * radius).toInt()

            val startPt = Point(centerPt.x - radius + offsetX, centerPt.y)
            val midPt = Point(centerPt.x, centerPt.y + offsetX)
            val endPt = Point(centerPt.x + radius - offsetX, centerPt.y)


            path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
            path.lineTo(midPt.x.toFloat(), midPt.y.toFloat())
            path.lineTo(endPt.x.toFloat(), endPt.y.toFloat())

            canvas.drawPath(path, paint)

        } else {
            // Second half: the line shrinks toward the bottom point while an arc grows clockwise
            // from it, reaching the full sweepAngle at the critical value; past that value ratio
            // is held at 1.
            val ratio = if (startPathCurValue <= this.startPathCriticalValue) (startPathCurValue - startPathCriticalValue / 2f) / (startPathCriticalValue / 2f) else 1f
            val startPt = Point(centerPt.x, centerPt.y + (radius * ratio).toInt())
            val midPt = Point(centerPt.x, centerPt.y + radius)

            var arcSweepAngle = (this.sweepAngle * ratio).toInt()
            if (arcSweepAngle == 360) arcSweepAngle = 359

            // Beyond the critical value the line is gone and extra pull turns the arc, one full
            // turn per critical value: 12500 of 10000 gives 450 % 360 = 90 degrees.
            if (startPathCurValue > startPathCriticalValue) {
                rotateAngle = ((startPathCurValue.toFloat() / startPathCriticalValue * 360f) % 360f).toInt()
                path.arcTo(controlArcRect, 90f, arcSweepAngle.toFloat())

                canvas.save()
                canvas.rotate(rotateAngle.toFloat(), centerPt.x.toFloat(), centerPt.y.toFloat())
                canvas.drawPath(path, paint)
                canvas.restore()
            } else {
                path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
                path.lineTo(midPt.x.toFloat(), midPt.y.toFloat())
                // The line ends at the bottom point, which is also where the arc starts, so arcTo
                // continues the stroke without a visible joint.
                path.arcTo(controlArcRect, 90f, arcSweepAngle.toFloat())

                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * 绘制加载动画
     */
    private fun drawLoadingPath(canvas: Canvas) {
        // Redraws the path built by the last start-phase frame with only the rotation applied; the
        // path is not rebuilt here.
        canvas.save()
        canvas.rotate(rotateAngle.toFloat(), centerPt.x.toFloat(), centerPt.y.toFloat())
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * 绘制结束对勾
     */
    private fun drawEndPositivePath(canvas: Canvas) {
        path.reset()

        // 60 degrees in radians; its sin and cos place tickMidPt at the arc's far end, 30 degrees
        // below the right-hand horizontal, so radius 100 gives (cx+86, cy+50).
        val arcAngle = ((360 - sweepAngle) * Math.PI / 180).toFloat()
        val tickStartPt = Point((centerPt.x - radius / 2f).toInt(), (centerPt.y + radius / 9f).toInt())
        val tickMidPt = Point((centerPt.x + radius * Math.sin(arcAngle.toDouble())).toInt(), (centerPt.y + radius * Math.cos(arcAngle.toDouble())).toInt())
        val tickEndPt = Point((centerPt.x + radius / 2f).toInt(), (centerPt.y - radius * 7 / 18f).toInt())
        val startPt = Point(centerPt.x, centerPt.y + radius)

        // First half: the two arc pieces shrink toward their ends while straight strokes grow from
        // them, one from the bottom toward tickEndPt and one from tickMidPt toward tickStartPt,
        // arriving at ratio 1.
        if (endPathCurValue <= endPathCriticalValue / 2f) {
            val ratio = endPathCurValue / (endPathCriticalValue / 2f)
            val offsetY = ((tickMidPt.x - tickStartPt.x) * ratio).toInt()
            val offsetX = (radius * ratio / 2f).toInt()
            val curTickEndPt = Point(tickMidPt.x - offsetY, calculateYOnLine(tickMidPt.x - offsetY, tickStartPt, tickMidPt))
            val curStartPt = Point(startPt.x + offsetX, calculateYOnLine(startPt.x + offsetX, tickEndPt, startPt))

            path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
            path.lineTo(curStartPt.x.toFloat(), curStartPt.y.toFloat())

            path.moveTo(tickMidPt.x.toFloat(), tickMidPt.y.toFloat())
            path.lineTo(curTickEndPt.x.toFloat(), curTickEndPt.y.toFloat())

            path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
            // Each moveTo sits on the arc piece's own start point, so arcTo adds no connecting
            // line. The clockwise 180-degree piece from the bottom and the counterclockwise
            // 120-degree piece from 30 degrees together cover the 300-degree arc.
            path.arcTo(controlArcRect, 90f, 180 * (1 - ratio))

            path.moveTo(tickMidPt.x.toFloat(), tickMidPt.y.toFloat())
            path.arcTo(controlArcRect, (90f - (360 - sweepAngle)), (180 - sweepAngle) * (1 - ratio))

        } else {
            val ratio = if (endPathCurValue <= endPathCriticalValue) (endPathCurValue - endPathCriticalValue / 2f) / (endPathCriticalValue / 2f) else 1f

            // Second half: both strokes keep their far ends fixed and pull their near ends to this
            // shared corner, forming the tick tickStartPt, translatePt, tickEndPt.
            val translatePt = Point((centerPt.x - radius / 8f).toInt(), (centerPt.y + radius * 4 / 9f).toInt())
            val tickOffsetX = ((tickMidPt.x - translatePt.x) * ratio).toInt()
            val startPtOffsetX = ((startPt.x - translatePt.x) * ratio).toInt()
            val curTickEndPt = Point(tickMidPt.x - tickOffsetX, calculateYOnLine(tickMidPt.x - tickOffsetX, translatePt, tickMidPt))
            val curStartPt = Point(startPt.x - startPtOffsetX, calculateYOnLine(startPt.x - startPtOffsetX, translatePt, startPt))

            path.moveTo(tickStartPt.x.toFloat(), tickStartPt.y.toFloat())
            path.lineTo(curTickEndPt.x.toFloat(), curTickEndPt.y.toFloat())

            path.moveTo(tickEndPt.x.toFloat(), tickEndPt.y.toFloat())
            path.lineTo(curStartPt.x.toFloat(), curStartPt.y.toFloat())

            // Only the frame where endPathCurValue has reached the critical value switches the
            // paint, and the change persists until reset().
            if (ratio == 1f) {
                paint.color = positiveStrokeColor
            }
        }

        canvas.drawPath(path, paint)
    }

    private fun drawEndNegativePath(canvas: Canvas) {
        path.reset()

        val arcAngle = ((360 - sweepAngle) * Math.PI / 180).toFloat()
        // Upper corners of the cross; the first half mirrors the tick version but aims the strokes
        // at these points.
        val tickStartPt = Point((centerPt.x - radius / 3f).toInt(), (centerPt.y - radius / 3f).toInt())
        val tickMidPt = Point((centerPt.x + radius * Math.sin(arcAngle.toDouble())).toInt(), (centerPt.y + radius * Math.cos(arcAngle.toDouble())).toInt())
        val tickEndPt = Point((centerPt.x + radius / 3f).toInt(), (centerPt.y - radius / 3f).toInt())
        val startPt = Point(centerPt.x, centerPt.y + radius)

        if (endPathCurValue <= endPathCriticalValue / 2f) {
            val ratio = endPathCurValue / (endPathCriticalValue / 2f)
            val tickOffsetX = ((tickMidPt.x - tickStartPt.x) * ratio).toInt()
            val startOffsetX = ((tickEndPt.x - startPt.x) * ratio).toInt()
            val curTickEndPt = Point(tickMidPt.x - tickOffsetX, calculateYOnLine(tickMidPt.x - tickOffsetX, tickStartPt, tickMidPt))
            val curStartPt = Point(startPt.x + startOffsetX, calculateYOnLine(startPt.x + startOffsetX, tickEndPt, startPt))

            path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
            path.lineTo(curStartPt.x.toFloat(), curStartPt.y.toFloat())

            path.moveTo(tickMidPt.x.toFloat(), tickMidPt.y.toFloat())
            path.lineTo(curTickEndPt.x.toFloat(), curTickEndPt.y.toFloat())

            path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
            path.arcTo(controlArcRect, 90f, 180 * (1 - ratio))

            path.moveTo(tickMidPt.x.toFloat(), tickMidPt.y.toFloat())
            path.arcTo(controlArcRect, (90f - (360 - sweepAngle)), (180 - sweepAngle) * (1 - ratio))

        } else {
            val ratio = if (endPathCurValue <= endPathCriticalValue) (endPathCurValue - endPathCriticalValue / 2f) / (endPathCriticalValue / 2f) else 1f
            // Lower corners of the cross: the stroke from the upper right ends at endTickPt, and
            // the one from the upper left ends at startTickPt.
            val startTickPt = Point((centerPt.x + radius / 3f).toInt(), (centerPt.y + radius / 3f).toInt())
            val endTickPt = Point((centerPt.x - radius / 3f).toInt(), (centerPt.y + radius / 3f).toInt())

            val endOffX = ((startPt.x - endTickPt.x) * ratio).toInt()
            val curEndPt = Point(startPt.x - endOffX, calculateYOnLine(startPt.x - endOffX, endTickPt, startPt))

            path.moveTo(tickEndPt.x.toFloat(), tickEndPt.y.toFloat())
            path.lineTo(curEndPt.x.toFloat(), curEndPt.y.toFloat())

            // A vertical move would give calculateYOnLine a zero denominator, so in that case the
            // point moves along y instead.
            val curStartPt = if (tickMidPt.x == startTickPt.x) {
                val offsetY = ((tickMidPt.y - startTickPt.y) * ratio).toInt()
                Point(tickMidPt.x, tickMidPt.y - offsetY)
            } else {
                val offsetX = ((tickMidPt.x - startTickPt.x) * ratio).toInt()
                Point(tickMidPt.x - offsetX, calculateYOnLine(tickMidPt.x - offsetX, startTickPt, tickMidPt))
            }
            path.moveTo(tickStartPt.x.toFloat(), tickStartPt.y.toFloat())
            path.lineTo(curStartPt.x.toFloat(), curStartPt.y.toFloat())

            if (ratio == 1f) {
                paint.color = negativeStrokeColor
            }
        }

        canvas.drawPath(path, paint)
    }

    /**
     * 绘制完成
     */
    private fun drawFinishPath(canvas: Canvas) {
        // The circle's radius grows with the end animation: 5000 of 10000 at radius 100 gives 50.
        val offsetX = (endPathCurValue.toFloat() / endPathCriticalValue * radius).toInt()
        canvas.drawCircle(centerPt.x.toFloat(), centerPt.y.toFloat(), offsetX.toFloat(), paint)
    }

    /**
     * 计算点在直线上的Y坐标
     */
    private fun calculateYOnLine(x: Int, v0: Point, v1: Point): Int {
        // Solves the line through v0 and v1 for y, with an Int numerator and a truncated result;
        // v0=(0,0), v1=(10,20) and x=5 give 100/10 = 10. The denominator is v1.x minus v0.x, so
        // the two x values must differ.
        return (((v1.y - v0.y) * x + (v1.x * v0.y - v0.x * v1.y)) / ((v0.x - v1.x) * -1f)).toInt()
    }

    internal enum class LoadingState {
        START,
        LOADING,
        END
    }

    /**
     * Notified once the end animation finishes counting; set or cleared with
     * setStopCompleteListener.
     */
    interface StopCompleteListener {
        fun onComplete()
    }
}
