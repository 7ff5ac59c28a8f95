/*
 * Draws a circular loading indicator whose stroke follows a state machine held in loadingState:
 * START traces a progress shape driven by update(), LOADING spins a fixed 300-degree arc, and END
 * morphs the ring into a check or a cross while a circle grows. start() launches an endless
 * rotation animator, and stop() cancels it. Its cancel handler turns the arc back to an upright
 * angle and then runs startEndAnimation(), which finally notifies the StopCompleteListener.
 * reset() returns to START. All drawing shares one Path and one Paint, and the end drawing
 * recolours that Paint until reset() restores it.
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
import kotlin.math.cos
import kotlin.math.sin

class SlideLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CanvasView(context, attrs, defStyleAttr) {

    /**
     * Called once the end animation started by startEndAnimation() finishes, which happens only
     * after stop() cancelled a running spin.
     */
    interface StopCompleteListener {
        /**
         * 加载完成后回调
         */
        fun onComplete()
    }

    /**
     * Moves START to LOADING in start(), LOADING to END in startEndAnimation(), and back to START
     * in reset(); onDraw picks the drawing routine from it.
     */
    internal enum class LoadingState {
        START, LOADING, END
    }

    private var loadingState = LoadingState.START

    private var centerPt = Point(0, 0)

    private var radius: Int = 0

    private var controlArcRect = RectF(0.0f, 0.0f, 0.0f, 0.0f)

    private val path = Path()

    private var loadingAnimator: ValueAnimator? = null
    // 起点和终点的path重叠，draw时候的角度
    private val sweepAngle = 300

    // path弧线动画走完的值
    private var startPathCurValue: Int = 0
    // 弧线动画和旋转动画的临界值
    private var startPathCriticalValue: Int = 10000
    // 旋转的角度
    internal var rotateAngle: Int = 0
    // 是否正确，映射到end状态显示
    var isPositiveEnd: Boolean = false
    // path淡出动画走完的值
    private var endPathCurValue: Int = 0
    // path淡出动画的临界值
    private var endPathCriticalValue: Int = 10000

    // 画笔
    private var strokeWidth: Float = 1.0f
    /**
     * Base colour. The end drawings overwrite paint.color with one of the two colours below, so
     * reset() reapplies this value.
     */
    private var strokeColor: Int = Color.BLACK
    private var positiveStrokeColor = Color.GREEN
    private var negativeStrokeColor = Color.RED
    // 画笔
    private val paint: Paint by lazy {
        // The width and colour set here are replaced in init, which goes through the setters and
        // touches this lazy Paint first.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            strokeWidth = 1.0f
            color = Color.BLACK
        }
    }

    // 加载完成回调
    private var listener: StopCompleteListener? = null

    init {

        // Attributes are read by raw index into the styleable array, so each index must match the
        // attribute order in that declaration. isPositiveEnd defaults to true here even though the
        // field starts as false.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideLoadingView)
        setCriticalValue(typedArray.getInt(0, startPathCriticalValue))
        isPositiveEnd = typedArray.getBoolean(4, true)
        setStrokeWidth(typedArray.getDimension(3, strokeWidth))
        setStrokeColor(typedArray.getColor(2, Color.BLACK))
        setPositiveStrokeColor(typedArray.getColor(5, Color.GREEN))
        setNegativeStrokeColor(typedArray.getColor(1, Color.RED))
        typedArray.recycle()
    }

    /**
     * Sizes are captured only here, so a later setStrokeWidth() call changes the paint but not
     * radius.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 计算需要显示内容的半径
        radius = ((w.coerceAtMost(h) / 2.0f) - strokeWidth).toInt()
        // 和父view中心点一致
        centerPt = Point((w / 2.0f).toInt(), (h / 2.0f).toInt())
        // 控制弧线的方框
        controlArcRect = RectF(
            (centerPt.x - radius).toFloat(),
            (centerPt.y - radius).toFloat(),
            (centerPt.x + radius).toFloat(),
            (centerPt.y + radius).toFloat()
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only loadingAnimator is paused and resumed. The short return-to-upright and end
        // animators are not stored and keep running across detach.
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
        // The canvas parameter is nullable in this signature, so a null canvas simply draws
        // nothing.
        if (canvas == null) return
        when (loadingState) {
            LoadingState.START -> drawStartPath(canvas)
            LoadingState.LOADING -> drawLoadingPath(canvas)
            LoadingState.END -> {
                if (isPositiveEnd) {
                    drawEndPositivePath(canvas)
                } else {
                    drawEndNegativePath(canvas)
                }
                // Runs after the check or cross, with the same Paint, so the growing circle takes
                // whatever colour those routines just set.
                drawFinishPath(canvas)
            }
        }
    }

    /**
     * 设置弧线和旋转之间的切换值
     */
    fun setCriticalValue(criticalValue: Int) {
        // Scales the progress passed to update(). Values up to half of it draw the chevron, values
        // up to the full amount grow the arc, and larger values rotate the full arc.
        this.startPathCriticalValue = criticalValue
    }

    /**
     * 设置画笔宽度
     */
    fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
        paint.strokeWidth = this.strokeWidth
    }

    /**
     * 设置画笔颜色
     */
    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
        paint.color = this.strokeColor
    }

    /**
     * 设置正确颜色
     */
    fun setPositiveStrokeColor(positiveStrokeColor: Int) {
        this.positiveStrokeColor = positiveStrokeColor
    }

    /**
     * 设置错误颜色
     */
    fun setNegativeStrokeColor(negativeStrokeColor: Int) {
        this.negativeStrokeColor = negativeStrokeColor
    }

    /**
     * 设置加载完成后回调
     */
    fun setStopCompleteListener(listener: StopCompleteListener?) {
        this.listener = listener
    }

    /**
     * 更新弧线长度
     *
     * @param curValue
     */
    fun update(curValue: Int) {
        // Only has a visible effect while the state is START, because only drawStartPath reads
        // this value. postInvalidate lets callers report progress from a non-UI thread.
        startPathCurValue = curValue
        postInvalidate()
    }

    /**
     * 开始加载，旋转动画
     *
     */
    fun start() {
        // The state switches before the running check, so calling start() twice keeps one animator
        // while the state is still forced to LOADING.
        loadingState = LoadingState.LOADING
        if (loadingAnimator != null && loadingAnimator!!.isRunning) {
            return
        }
        // The animator starts from rotateAngle, which drawStartPath may have left at 0–359, so the
        // spin continues from the dragged arc. Decreasing values rotate the canvas
        // counter-clockwise, one turn every 720 ms.
        loadingAnimator = ValueAnimator.ofInt(rotateAngle, rotateAngle - 360)
        loadingAnimator!!.duration = 720L
        loadingAnimator!!.interpolator = LinearInterpolator()
        loadingAnimator!!.repeatCount = ValueAnimator.INFINITE
        loadingAnimator!!.repeatMode = ValueAnimator.RESTART
        loadingAnimator!!.addUpdateListener { animation ->
            rotateAngle = animation.animatedValue as Int
            postInvalidate()
        }
        loadingAnimator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {
                // Cancellation first turns the arc to a multiple of 360 so the end shapes start
                // from the upright arc. The speed is 2 ms per degree. At 40 the arc returns to 0
                // in 80 ms; at -100 it goes on to -360 in 520 ms.
                if (rotateAngle != 0) {
                    val cancelAnimation: ValueAnimator
                    if (rotateAngle > 0) {
                        cancelAnimation = ValueAnimator.ofInt(rotateAngle, 0)
                        cancelAnimation.duration = abs(-rotateAngle * 2).toLong()
                    } else {
                        cancelAnimation = ValueAnimator.ofInt(rotateAngle, -360)
                        cancelAnimation.duration = abs((-360 - rotateAngle) * 2).toLong()
                    }
                    cancelAnimation.interpolator = LinearInterpolator()
                    cancelAnimation.addUpdateListener { animation ->
                        rotateAngle = animation.animatedValue as Int
                        postInvalidate()
                    }
                    cancelAnimation.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {}
                        override fun onAnimationCancel(animator: Animator) {}

                        override fun onAnimationEnd(animator: Animator) {
                            startEndAnimation()
                        }

                        override fun onAnimationStart(animator: Animator) {}
                    })
                    cancelAnimation.start()
                } else {
                    // Already upright, so the end phase starts at once.
                    startEndAnimation()
                }
            }

            override fun onAnimationEnd(animator: Animator) {
            }
        })
        loadingAnimator!!.start()
    }

    /**
     * 结束加载
     *
     */
    fun stop() {
        // If no animator is running, nothing is cancelled, so the END phase and onComplete are
        // never reached.
        loadingAnimator?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }
    }

    /**
     * 重置view
     *
     */
    fun reset() {
        // The paint colour must be restored because the end drawings left it set to the positive
        // or negative colour. The END progress value is not touched here.
        loadingState = LoadingState.START
        rotateAngle = 0
        startPathCurValue = 0
        paint.color = strokeColor
        postInvalidate()
    }

    /**
     * 动画完成后，执行淡出和splash动画
     *
     */
    internal fun startEndAnimation() {
        loadingState = LoadingState.END
        // Progress runs 0 to 10000 over 300 ms and speeds up towards the end. Each drawEnd routine
        // splits this range: the first half shrinks the ring arcs while lines grow, and the second
        // half pulls the lines into the final mark.
        val endAnimator = ValueAnimator.ofInt(0, endPathCriticalValue)
        endAnimator.duration = 300L
        endAnimator.interpolator = AccelerateInterpolator(1.2f)
        endAnimator.addUpdateListener { animation ->
            endPathCurValue = animation.animatedValue as Int
            postInvalidate()
        }
        endAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                listener?.onComplete()
            }

            override fun onAnimationCancel(animator: Animator) {}
        })
        endAnimator.start()
    }

    /**
     * 画弧线和弧线旋转动画
     *
     * @param canvas
     */
    private fun drawStartPath(canvas: Canvas) {
        path.reset()
        // With the default critical value of 10000, values 0–5000 draw the chevron, 5000–10000
        // grow the arc, and anything above spins it.
        if (startPathCurValue <= startPathCriticalValue / 2.0f) {
            // 前一半，直角转折线
            val alter = (startPathCurValue / (startPathCriticalValue / 2.0f) * radius).toInt()
            val leftPoint = Point(centerPt.x - radius + alter, centerPt.y)
            val topPoint = Point(centerPt.x, centerPt.y - alter)
            val rightPoint = Point(centerPt.x + radius - alter, centerPt.y)
            path.moveTo(leftPoint.x.toFloat(), leftPoint.y.toFloat())
            path.lineTo(topPoint.x.toFloat(), topPoint.y.toFloat())
            path.lineTo(rightPoint.x.toFloat(), rightPoint.y.toFloat())
            canvas.drawPath(path, paint)
        } else {
            // 后一半，弧线旋转
            val percent = if (startPathCurValue > startPathCriticalValue) {
                1.0f
            } else {
                (startPathCurValue - startPathCriticalValue / 2.0f) / (startPathCriticalValue / 2.0f)
            }
            // The vertical stroke from this point up to the top shrinks as the arc lengthens, so
            // the stroke turns from a line into the arc.
            val leftPoint = Point(centerPt.x, centerPt.y - (radius * percent).toInt())
            val topPoint = Point(centerPt.x, centerPt.y - radius)
            var route = (percent * sweepAngle).toInt()
            // 需要小于360度
            if (route == 360) {
                route -= 1
            }
            if (startPathCurValue > startPathCriticalValue) {
                // Progress beyond the critical value maps to a rotation. For example, 12500 /
                // 10000 × 360 = 450, and 450 % 360 = 90 degrees. The value written here is also
                // where start() begins spinning.
                rotateAngle = (startPathCurValue.toFloat() / startPathCriticalValue.toFloat() * 360.0f % 360.0f).toInt()
                path.arcTo(controlArcRect, -90.0f, route.toFloat())
                canvas.save()
                canvas.rotate(rotateAngle.toFloat(), centerPt.x.toFloat(), centerPt.y.toFloat())
                canvas.drawPath(path, paint)
                canvas.restore()
            } else {
                path.moveTo(leftPoint.x.toFloat(), leftPoint.y.toFloat())
                path.lineTo(topPoint.x.toFloat(), topPoint.y.toFloat())
                path.arcTo(controlArcRect, -90.0f, route.toFloat())
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * 加载中
     *
     * @param canvas
     */
    private fun drawLoadingPath(canvas: Canvas) {
        canvas.save()
        canvas.rotate(rotateAngle.toFloat(), centerPt.x.toFloat(), centerPt.y.toFloat())
        // The path is rebuilt here as the full arc that drawStartPath draws past the critical
        // value.
        path.reset()
        // Always the full 300-degree arc from the top, turned by the canvas rotation.
        path.arcTo(controlArcRect, -90.0f, sweepAngle.toFloat())
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * 正确时的对勾
     *
     * @param canvas
     */
    private fun drawEndPositivePath(canvas: Canvas) {
        path.reset()
        // 右上角顶点弧度
        val sharpRadian = (Math.PI * (360 - sweepAngle) / 180).toFloat()

        // 对勾长的那一条线
        val startPointFore = Point(
            (centerPt.x - radius / 2.0f).toInt(),
            (centerPt.y + radius / 9.0f).toInt()
        )
        // A point on the ring found with sin for x and cos for y. With radius 100 it is about
        // (cx+86, cy+50), right of and below the centre.
        val endPointFore = Point(
            (centerPt.x + radius * sin(sharpRadian.toDouble())).toInt(),
            (centerPt.y + radius * cos(sharpRadian.toDouble())).toInt()
        )
        // 对勾短的那一条线
        val startPointBack = Point(
            (centerPt.x + radius / 2.0f).toInt(),
            (centerPt.y - radius * 7 / 18.0f).toInt()
        )
        // The bottom point of the ring, which is also where the first shrinking arc starts.
        val endPointBack = Point(centerPt.x, centerPt.y + radius)

        // 淡出split动画
        if (endPathCurValue <= endPathCriticalValue / 2.0f) {
            // 前一半，对勾路径淡出
            val percent = endPathCurValue / (endPathCriticalValue / 2.0f)
            // 对勾长的那一条线
            val foreXAlter = ((endPointFore.x - startPointFore.x) * percent).toInt()
            // 对勾短的那一条线
            val backXAlter = (radius * percent / 2.0f).toInt()
            // Each moving end keeps its line by taking x from the percentage and y from
            // calculateYOnLine.
            val startFore = Point(endPointFore.x - foreXAlter, calculateYOnLine(endPointFore.x - foreXAlter, startPointFore, endPointFore))
            val endBack = Point(endPointBack.x + backXAlter, calculateYOnLine(endPointBack.x + backXAlter, startPointBack, endPointBack))
            path.moveTo(endPointBack.x.toFloat(), endPointBack.y.toFloat())
            path.lineTo(endBack.x.toFloat(), endBack.y.toFloat())
            path.moveTo(endPointFore.x.toFloat(), endPointFore.y.toFloat())
            path.lineTo(startFore.x.toFloat(), startFore.y.toFloat())
            val restAngle = 360 - sweepAngle
            val restSweep = 180 - sweepAngle
            // Each arc begins at the point just moved to, so arcTo's connecting segment has zero
            // length. The arcs run 90→270 and 30 back to -90, a total of 300 degrees, and shrink
            // to nothing as percent reaches 1.
            path.moveTo(endPointBack.x.toFloat(), endPointBack.y.toFloat())
            path.arcTo(controlArcRect, 90.0f, 180 * (1 - percent))
            path.moveTo(endPointFore.x.toFloat(), endPointFore.y.toFloat())
            path.arcTo(controlArcRect, 90.0f - restAngle, restSweep * (1 - percent))
        } else {
            // 后一半，对勾路径回缩
            val percent = if (endPathCurValue > endPathCriticalValue) {
                1.0f
            } else {
                (endPathCurValue - endPathCriticalValue / 2.0f) / (endPathCriticalValue / 2.0f)
            }
            // The corner of the check mark. In this half both lines slide their far ends towards
            // it.
            val p1 = Point((centerPt.x - radius / 8.0f).toInt(), (centerPt.y + radius * 4 / 9.0f).toInt())
            // 回缩的对勾长的那一条线
            val foreXAlter = ((endPointFore.x - p1.x) * percent).toInt()
            // 回缩的对勾短的那一条线
            val backXAlter = ((endPointBack.x - p1.x) * percent).toInt()
            val contractForeLine = Point(endPointFore.x - foreXAlter, calculateYOnLine(endPointFore.x - foreXAlter, p1, endPointFore))
            val contractBackLine = Point(endPointBack.x - backXAlter, calculateYOnLine(endPointBack.x - backXAlter, p1, endPointBack))
            path.moveTo(startPointFore.x.toFloat(), startPointFore.y.toFloat())
            path.lineTo(contractForeLine.x.toFloat(), contractForeLine.y.toFloat())
            path.moveTo(startPointBack.x.toFloat(), startPointBack.y.toFloat())
            path.lineTo(contractBackLine.x.toFloat(), contractBackLine.y.toFloat())
            // The colour changes only at full progress and stays in the shared paint, so the
            // circle drawn next and later frames use it too.
            if (percent == 1.0f) {
                paint.color = positiveStrokeColor
            }
        }
        canvas.drawPath(path, paint)
    }

    /**
     * 错误时的叉叉
     *
     * @param canvas
     */
    private fun drawEndNegativePath(canvas: Canvas) {
        path.reset()
        // The same shared endpoints as the check mark, so the negative ending starts from the same
        // ring and lines.
        val sharpRadian = (Math.PI * (360 - sweepAngle) / 180).toFloat()
        // 叉叉发生伸缩的那两个点
        val startPointFore = Point(
            (centerPt.x - radius / 3.0f).toInt(),
            (centerPt.y - radius / 3.0f).toInt()
        )
        val endPointFore = Point(
            (centerPt.x + radius * sin(sharpRadian.toDouble())).toInt(),
            (centerPt.y + radius * cos(sharpRadian.toDouble())).toInt()
        )
        val startPointBack = Point(
            (centerPt.x + radius / 3.0f).toInt(),
            (centerPt.y - radius / 3.0f).toInt()
        )
        val endPointBack = Point(centerPt.x, centerPt.y + radius)

        // Same layout as the positive first half, with the line starts moved to (±r/3, −r/3). They
        // become the two upper arms of the cross.
        if (endPathCurValue <= endPathCriticalValue / 2.0f) {
            // 前一半，错误路径收缩
            val percent = endPathCurValue / (endPathCriticalValue / 2.0f)
            val startPointForeAlter = ((endPointFore.x - startPointFore.x) * percent).toInt()
            val startPointBackAlter = ((startPointBack.x - endPointBack.x) * percent).toInt()
            val startFore = Point(endPointFore.x - startPointForeAlter, calculateYOnLine(endPointFore.x - startPointForeAlter, startPointFore, endPointFore))
            val endBack = Point(endPointBack.x + startPointBackAlter, calculateYOnLine(endPointBack.x + startPointBackAlter, startPointBack, endPointBack))

            path.moveTo(endPointBack.x.toFloat(), endPointBack.y.toFloat())
            path.lineTo(endBack.x.toFloat(), endBack.y.toFloat())
            path.moveTo(endPointFore.x.toFloat(), endPointFore.y.toFloat())
            path.lineTo(startFore.x.toFloat(), startFore.y.toFloat())
            val restAngle = 360 - sweepAngle
            val restSweep = 180 - sweepAngle
            path.moveTo(endPointBack.x.toFloat(), endPointBack.y.toFloat())
            path.arcTo(controlArcRect, 90.0f, 180 * (1 - percent))
            path.moveTo(endPointFore.x.toFloat(), endPointFore.y.toFloat())
            path.arcTo(controlArcRect, 90.0f - restAngle, restSweep * (1 - percent))
        } else {
            // 后一半，x号回缩
            val percent = if (endPathCurValue > endPathCriticalValue) {
                1.0f
            } else {
                (endPathCurValue - endPathCriticalValue / 2.0f) / (endPathCriticalValue / 2.0f)
            }
            // These are the lower ends of the cross. The arm from the upper-left point heads
            // towards p1, and the arm from the upper-right point heads towards startP1.
            val p1 = Point(
                (centerPt.x + radius / 3.0f).toInt(),
                (centerPt.y + radius / 3.0f).toInt()
            )
            val startP1 = Point(
                (centerPt.x - radius / 3.0f).toInt(),
                (centerPt.y + radius / 3.0f).toInt()
            )
            // calculateYOnLine divides by the x difference, so a vertical segment is stepped along
            // y instead.
            val startFore = if (endPointFore.x != p1.x) {
                // 线段不竖直，按x回缩
                val foreXAlter = ((endPointFore.x - p1.x) * percent).toInt()
                Point(endPointFore.x - foreXAlter, calculateYOnLine(endPointFore.x - foreXAlter, p1, endPointFore))
            } else {
                // 线段竖直，按y回缩
                val foreYAlter = ((endPointFore.y - p1.y) * percent).toInt()
                Point(endPointFore.x, endPointFore.y - foreYAlter)
            }
            // 共用的那一条
            val P2ForeFolderXAlter = ((endPointBack.x - startP1.x) * percent).toInt()
            val startBack = Point(endPointBack.x - P2ForeFolderXAlter, calculateYOnLine(endPointBack.x - P2ForeFolderXAlter, startP1, endPointBack))
            path.moveTo(startPointBack.x.toFloat(), startPointBack.y.toFloat())
            path.lineTo(startBack.x.toFloat(), startBack.y.toFloat())
            path.moveTo(startPointFore.x.toFloat(), startPointFore.y.toFloat())
            path.lineTo(startFore.x.toFloat(), startFore.y.toFloat())
            if (percent == 1.0f) {
                paint.color = negativeStrokeColor
            }
        }
        canvas.drawPath(path, paint)
    }

    private fun drawFinishPath(canvas: Canvas) {
        // This local value shadows the field. The circle grows linearly with progress, so 5000 out
        // of 10000 draws half the ring radius.
        val radius = (radius * (endPathCurValue.toFloat() / endPathCriticalValue.toFloat())).toInt()
        canvas.drawCircle(centerPt.x.toFloat(), centerPt.y.toFloat(), radius.toFloat(), paint)
    }

    /**
     * 根据直线上的点x的坐标，计算出y
     *
     * @param x 传入直线上的点的x坐标
     * @param v0 线上的点
     * @param v1 线上的点
     * @return 该点的y值
     */
    private fun calculateYOnLine(x: Int, v0: Point, v1: Point): Int {
        // Solves the two-point line form y = ((y1−y0)·x + x1·y0 − x0·y1) / (x1 − x0). For example,
        // v0 = (0,0), v1 = (10,20) and x = 5 give 100 / 10 = 10. The result is truncated toward
        // zero, and the two points need different x values.
        return (((v1.y - v0.y) * x + (v1.x * v0.y - v0.x * v1.y)) / (-1f * (v0.x - v1.x))).toInt()
    }
}
