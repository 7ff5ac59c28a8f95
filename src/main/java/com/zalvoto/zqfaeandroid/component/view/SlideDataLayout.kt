/*
 * Wraps one scrollable child in a FrameLayout that adds a pull-down refresh header and a pull-up
 * load-more footer. The constructor inflates both and adds them first, so the caller's child ends
 * up at index 2. onInterceptTouchEvent takes over a vertical move only when the child cannot
 * scroll further that way, and records the direction in isRefreshData. onTouchEvent then turns
 * each move into a damped offset in slideDisY, and on release an animator settles the offset at
 * refreshY (spinner and refreshing callback start) or back at 0. While isRefreshing or
 * isLoadingMore is true every touch is swallowed, until endRefresh or endLoadMore leads to a
 * closing animation that clears the flag.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil

import kotlin.math.min

/**
 * 对于刷新加载的布局的二次封装：
 * 1、处理 RecyclerView 滚动与列表刷新、加载的事件冲突；
 * 2、addView 时忽略 ScrollView 与 RecyclerView，直接嵌套二者便可实现刷新与加载功能；
 *
 */

class SlideDataLayout : FrameLayout {

    /**
     * Set when a load-more release animation starts at or past refreshY, and cleared when the
     * footer finishes closing. While it is true, dispatchTouchEvent consumes every touch.
     */
    private var isLoadingMore = false

    /**
     * Set at the start of a refreshing release, or at the end of codeBeginRefreshing, and cleared
     * when closeHead finishes. endRefresh does nothing while it is false.
     */
    private var isRefreshing = false

    private var refreshListener: RefreshListener? = null
    private var loadMoreListener: LoadMoreListener? = null

    /**
     * The caller's child at index 2, assigned in onLayout only when the layout changed. Scroll
     * checks, translation and listener calls all read it, so it has to be laid out before any
     * gesture reaches it.
     */
    private lateinit var content: View

    /**
     * Raw screen Y of the last down or handled move. onTouchEvent overwrites it on every move, so
     * each move adds only its own delta, not the distance from the original down.
     */
    private var lastDownY = 0
    /**
     * Current pull distance in pixels, shared by refresh and load-more. Dragging keeps it within
     * 0..maxDisY, and the direction it applies in is held in isRefreshData.
     */
    private var slideDisY = 0

    // 滑动阻尼系数
    private var dampingFactor = 0.0f

    // 当前处于可刷新状态
    private var canRefresh = false

    // 当前处于可加载更多状态
    private var canLoadMore = false

    // 表明 slideDisY 超过该值，开始显示转动 loading
    private var refreshY: Int = 0

    // slideDisY 的最大值
    private var maxDisY = 0
    /**
     * 外部设置的属性
     */
    // 关闭无最外层父布局阻断事件，正常流程使用为 false
    private var disableRefreshAndLoadMore: Boolean = false
    // 表明列表是否支持加载更多
    private var disableLoadMore = true
    /**
     * 重置的属性
     */
    private var isRefreshData = true
    // 是否有更多数据加载
    private var noMoreData: Boolean = false

    /**
     * Added at indexes 0 and 1 by the constructor, which is why onMeasure expects exactly three
     * children and onLayout takes child 2 as content.
     */
    private lateinit var head: View
    private lateinit var tail: View
    /**
     * Spinners inside head and tail. Their stop-complete listeners, set in the constructor,
     * animate the header or footer shut.
     */
    private lateinit var srvRefresh: SlideRefreshView
    private lateinit var slvLoadMore: SlideLoadingView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * refreshY is computed first because both spinners' critical values and the release threshold
     * derive from it. Styled values are then read, and head and tail are inflated and wired.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        refreshY = ScreenUtil.dp2px(context, 58f).toInt()

        val mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideDataLayout)
        // Goes through setDampingFactor, so an attribute value outside 0..0.9 is clamped.
        setDampingFactor(mTypedArray.getFloat(0, 0.2f))
        val topBackground = mTypedArray.getColor(7, 0)
        val progressColor = mTypedArray.getColor(9, ContextCompat.getColor(context, R.color.textColorLight))
        val positiveCircleColor = mTypedArray.getColor(10, ContextCompat.getColor(context, R.color.refreshPositive))
        val negativeCircleColor = mTypedArray.getColor(8, ContextCompat.getColor(context, R.color.refreshNegative))
        val bottomBackground = mTypedArray.getColor(3, 0)
        val progressColorMore = mTypedArray.getColor(5, ContextCompat.getColor(context, R.color.textColorLight))
        val positiveCircleColorMore = mTypedArray.getColor(6, ContextCompat.getColor(context, R.color.refreshPositive))
        val negativeCircleColorMore = mTypedArray.getColor(4, ContextCompat.getColor(context, R.color.refreshNegative))
        // Pull-up is off by default (disableLoadMore defaults to true) unless the attribute
        // enables it. Refresh and load-more as a whole are on by default.
        disableRefreshAndLoadMore = mTypedArray.getBoolean(2, false)
        disableLoadMore = mTypedArray.getBoolean(1, true)
        mTypedArray.recycle()   // Recycle should always be called.

        // 不附加到根布局，随后手动 addView
        head = LayoutInflater.from(context).inflate(R.layout.slide_head_layout, null, false)
        // Both get MATCH_PARENT size. onLayout then moves them out of view with margins equal to
        // their measured heights.
        head.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(head, 0)
        tail = LayoutInflater.from(context).inflate(R.layout.slide_tail_layout, null, false)
        tail.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(tail, 1)
        // 获取自定义布局内的控件资源
        srvRefresh = head.findViewById(R.id.srvRefresh)
        slvLoadMore = tail.findViewById(R.id.slvLoadMore)
        // 顶部刷新的设置
        val rlRefresh = head.findViewById<RelativeLayout>(R.id.rlRefresh)
        rlRefresh.setBackgroundColor(topBackground)
        srvRefresh.setStrokeColor(progressColor)    // 进度条颜色
        srvRefresh.setPositiveStrokeColor(positiveCircleColor)  // 成功背景色
        srvRefresh.setNegativeStrokeColor(negativeCircleColor)  // 失败背景色
        // Half of refreshY is where a drag starts feeding the spinner, the same criticalValue used
        // in refreshActionMove and loadMoreActionMove.
        srvRefresh.setCriticalValue((refreshY / 2f).toInt())    // 动画界限值
        // The header closes only through this callback, so endRefresh depends on the spinner's
        // stop reporting completion.
        srvRefresh.setStopCompleteListener(object : SlideRefreshView.StopCompleteListener {
            override fun onComplete() {
                closeHead()
            }
        })
        // 底部刷新的设置
        val rlLoadMore = tail.findViewById<RelativeLayout>(R.id.rlLoadMore)
        rlLoadMore.setBackgroundColor(bottomBackground)
        slvLoadMore.setStrokeColor(progressColorMore)   // 进度条颜色
        slvLoadMore.setPositiveStrokeColor(positiveCircleColorMore) // 成功背景色
        slvLoadMore.setNegativeStrokeColor(negativeCircleColorMore) // 失败背景色
        slvLoadMore.setCriticalValue((refreshY / 2f).toInt())   // 动画界限值
        // Used by the failure branch of endLoadMore: after the failed stop completes, the footer
        // animates shut and isLoadingMore is cleared.
        slvLoadMore.setStopCompleteListener(object : SlideLoadingView.StopCompleteListener {
            override fun onComplete() {
                closeTail()
            }
        })
    }

    //onMeasure决定出来Slide控制子View的大小
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {//测量函数
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)//先调用父类的测量函数去测量子view的宽和高大小
        // Three children are required: head and tail from the constructor plus exactly one content
        // view. No content, or more than one, throws on the first measure.
        if (childCount != 3) {
            throw RuntimeException("SlideRefreshLayout must hold only one child")
        }
        // Each child is measured again with this layout's own specs after the count check.
        for (index in 0 until childCount)
            measureChild(getChildAt(index), widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Margins are set before super.onLayout so this same pass positions with them. The header
        // ends up its own height above the top, and the MATCH_PARENT footer starts one full height
        // down, below the visible area; both stay hidden until translated.
        if (changed) {
            // 获取头部刷新和底部刷新的布局对象
            (head.layoutParams as LayoutParams).setMargins(0, -head.measuredHeight, 0,0)
            (tail.layoutParams as LayoutParams).setMargins(0, tail.measuredHeight, 0,0)
            // 获取包裹的内容（head、tail 之后的子 View）
            content = getChildAt(2)
        }
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Caps the pull at twice refreshY or half the view height, whichever is smaller. Example:
        // refreshY 150 and height 400 give min(300, 200) = 200.
        maxDisY = min(refreshY * 2, (h / 2f).toInt())
    }

    /**
     * Only decides whether to take the gesture. The offset itself is applied in onTouchEvent once
     * this returns true.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (disableRefreshAndLoadMore) return super.onInterceptTouchEvent(ev)
        ev?.apply {
            val rawY = rawY.toInt()
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    lastDownY = rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // 向下滑动，且内容不可向上滚动，说明处于刷新，此时拦截事件
                    if (rawY - lastDownY > 0 && !canContentScrollUp()) {
                        // isRefreshData selects the refresh or load-more path that onTouchEvent
                        // follows for the claimed gesture.
                        if (!isRefreshData) isRefreshData = true
                        return true
                    } else if (rawY - lastDownY < 0 && !canContentScrollDown() && !disableLoadMore) {
                        if (isRefreshData) isRefreshData = false
                        return true
                    }

                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * 分发事件在刷新过程中不需要再分发
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (disableRefreshAndLoadMore) return super.dispatchTouchEvent(ev)
        // While a refresh or load runs, every event is reported as handled without reaching the
        // children or onTouchEvent, so the content cannot be scrolled or tapped.
        return isRefreshing || isLoadingMore || super.dispatchTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (disableRefreshAndLoadMore) return super.onTouchEvent(ev)
        ev?.apply {
            val rawY = rawY.toInt()
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    // Moves follow the direction chosen at interception. lastDownY is updated
                    // afterwards, so the next move measures only its own delta.
                    if (isRefreshData)
                        refreshActionMove(rawY)
                    else
                        loadMoreActionMove(rawY)
                    lastDownY = rawY
                    return super.onTouchEvent(ev)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A release with slideDisY at 0 falls through to the default handling.
                    // Otherwise the settle animation runs and the event is consumed.
                    if (slideDisY != 0) {
                        if (isRefreshData)
                            refreshActionUp()
                        else
                            loadMoreActionUp()
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * 设置滑动阻尼系数
     */
    fun setDampingFactor(dampingFactor: Float) {
        // Capping at 0.9 keeps the factor (1 - dampingFactor) in calculateSlideY at or above 0.1,
        // so a drag never stops moving entirely. A negative input becomes 0, meaning no damping.
        this.dampingFactor = limitValue(dampingFactor, 0f, .9f)
    }

    /**
     * 设置刷新监听
     */
    fun setRefreshListener(refreshListener: RefreshListener) {
        this.refreshListener = refreshListener
    }

    /**
     * 代码强制刷新
     */
    fun codeBeginRefreshing() {
        // Animates from 0 to refreshY over 360 ms, as if the user had dragged exactly to the
        // threshold. Unlike a manual release, refreshBegin is never called here, and isRefreshing
        // is set only when the animation ends with a non-zero slideDisY.
        val mValueAnimator = ValueAnimator.ofInt(0, refreshY)
        mValueAnimator.duration = 360
        mValueAnimator.interpolator = DecelerateInterpolator()
        mValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                slideDisY = (animation.animatedValue as Int)
                translationY(true)
            }
        })
        // 监听动画
        mValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                if (slideDisY != 0) {
                    isRefreshing = true
                    srvRefresh.start()

                    if (refreshListener != null) {
                        refreshListener!!.refreshing(head, content)
                    }
                }
            }

            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator){}
            override fun onAnimationCancel(animator: Animator){}
        })
        // 触发转动
        head.post {
            srvRefresh.update((refreshY / 2f).toInt())
            when (content) {
                is ScrollView -> (content as ScrollView).scrollTo(0, 0)
                is RecyclerView -> (content as RecyclerView).scrollToPosition(0)
            }
            mValueAnimator.start()
        }
    }

    /**
     * 设置加载更多监听
     */
    fun setLoadMoreListener(loadMoreListener: LoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    /**
     * 关闭刷新
     */
    fun endRefresh(isSuccess: Boolean) {
        // Ignored when no refresh is running. The success flag is set before stop so the spinner
        // ends in the matching state; the header close comes from the stop-complete listener.
        if (!isRefreshing) return
        srvRefresh.isPositiveEnd = isSuccess
        srvRefresh.stop()
    }

    /**
     * 关闭加载更多
     */
    fun endLoadMore(isSuccess: Boolean? = null, hasMoreData: Boolean = true) {
        // Stored before the running check, so even a call made while nothing is loading turns
        // later pull-ups into plain snap-backs.
        noMoreData = !hasMoreData
        if (!isLoadingMore) return
        // 只是恢复原状，说明不需要请求更多数据
        if (isSuccess == null) {
            closeTail()
        } else if (isSuccess == true) {
            // 加载成功，内容上移
            closeTailNoAnimate(true)
        } else {
            // 加载失败
            slvLoadMore.isPositiveEnd = false
            slvLoadMore.stop()
        }
    }

    /*********************************************************************************/
    /**************************** 刷新的预处理,
     * 因为是下拉数据,向下滑动,滑动高度与拉动距离 isDown true *************************/
    private fun refreshActionMove(rawY: Int) {
        // Adds the damped delta since the last move, then updates the spinner, the threshold
        // state, the listener and the translation, in that order.
        calculateSlideY(rawY - lastDownY)
        val criticalValue = refreshY / 2f
        // Example with refreshY 150: the threshold is 75, so slideDisY 100 feeds 25 to the
        // spinner. At 75 or below the spinner keeps its last value.
        if (slideDisY > criticalValue) srvRefresh.update((slideDisY - criticalValue).toInt())
        slideCanRefresh()
        if (refreshListener != null) {
            refreshListener!!.sliding(head, slideDisY)
        }
        translationY(true)
    }

    private fun refreshActionUp() {
        // Releasing at or past refreshY settles the header at exactly refreshY and starts
        // refreshing. Below it, the header slides back to 0.
        val mValueAnimator = if (slideDisY >= refreshY) {
            ValueAnimator.ofInt(slideDisY, refreshY)
        } else {
            ValueAnimator.ofInt(slideDisY, 0)
        }
        mValueAnimator.duration = 300
        mValueAnimator.interpolator = DecelerateInterpolator()
        mValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                slideDisY = animation.animatedValue as Int
                translationY(true)
            }
        })
        // 监听动画
        mValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                // The end value is refreshY or 0, so this repeats the release decision. It starts
                // the spinner with refreshing(), or resets it with slideDownButNoRefresh().
                if (slideDisY >= refreshY) {
                    srvRefresh.start()

                    if (refreshListener != null) {
                        refreshListener!!.refreshing(head, content)
                    }
                } else {
                    srvRefresh.reset()

                    if (refreshListener != null) {
                        refreshListener!!.slideDownButNoRefresh(head, content)
                    }
                }
            }

            override fun onAnimationStart(animator: Animator) {
                // Flagged at animation start, so touches are already swallowed while the header
                // settles and refreshBegin comes before refreshing.
                if (slideDisY >= refreshY) {
                    isRefreshing = true

                    if (refreshListener != null) {
                        refreshListener!!.refreshBegin(head, content)
                    }
                }
            }

            override fun onAnimationCancel(animator: Animator){}

            override fun onAnimationRepeat(animator: Animator){}
        })
        mValueAnimator.start()
    }

    /*********************************************************************************/
    /**************************** 加载更多的预处理,
     * 因为是上拉数据,向上滑动,滑动高度与拉动距离isDown false *************************/
    private fun loadMoreActionMove(rawY: Int) {
        // lastDownY - rawY makes an upward drag a positive pull. Nothing moves while load-more is
        // disabled.
        if (!disableLoadMore) {
            calculateSlideY(lastDownY - rawY)
            val criticalValue = refreshY / 2f
            if (slideDisY > criticalValue) slvLoadMore.update((slideDisY - criticalValue).toInt())
            slideCanLoadMore()
            if (loadMoreListener != null) {
                loadMoreListener!!.sliding(tail, slideDisY)
            }
            translationY(false)
        }
    }

    private fun loadMoreActionUp() {
        // With noMoreData set, the footer always returns to 0 and no load begins, however far past
        // refreshY it was pulled.
        if (noMoreData) {
            // 没有更多数据，直接收回
            val mValueAnimator = ValueAnimator.ofInt(slideDisY, 0)
            mValueAnimator.duration = 300
            mValueAnimator.interpolator = DecelerateInterpolator()
            mValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    slideDisY = animation.animatedValue as Int
                    translationY(false)
                }
            })
            // 监听动画
            mValueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    slvLoadMore.reset()
                    if (loadMoreListener != null) {
                        loadMoreListener!!.slideUpButNoRefresh(tail, content)
                    }
                }
                override fun onAnimationStart(animator: Animator){}
                override fun onAnimationRepeat(animator: Animator){}

                override fun onAnimationCancel(animator: Animator){}
            })
            mValueAnimator.start()
        } else {
            // Otherwise the same threshold rule as refresh applies: settle at refreshY and start
            // loading, or return to 0 and reset.
            val mValueAnimator = if (slideDisY >= refreshY) {
                ValueAnimator.ofInt(slideDisY, refreshY)
            } else {
                ValueAnimator.ofInt(slideDisY, 0)
            }
            mValueAnimator.duration = 300
            mValueAnimator.interpolator = DecelerateInterpolator()
            mValueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    slideDisY = animation.animatedValue as Int
                    translationY(false)
                }
            })
            // 监听动画
            mValueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    if (slideDisY >= refreshY) {
                        slvLoadMore.start()
                        if (loadMoreListener != null) {
                            loadMoreListener!!.refreshing(tail, content)
                        }
                    } else {
                        slvLoadMore.reset()
                        if (loadMoreListener != null) {
                            loadMoreListener!!.slideUpButNoRefresh(tail, content)
                        }
                    }
                }

                override fun onAnimationStart(animator: Animator) {
                    if (slideDisY >= refreshY) {
                        // Set at start so dispatchTouchEvent blocks touches through the settle and
                        // the whole load, until a close path clears it.
                        isLoadingMore = true
                        if (loadMoreListener != null) {
                            loadMoreListener!!.refreshBegin(tail, content)
                        }
                    }
                }

                override fun onAnimationRepeat(animator: Animator){}
                override fun onAnimationCancel(animator: Animator){}
            })
            mValueAnimator.start()
        }
    }

    /*********************************************************************************/
    /**************************** 滑动距离计算 *************************/
    private fun calculateSlideY(distanceY: Int) {
        // Two brakes apply: the fixed damping factor, then a factor that shrinks as slideDisY
        // nears maxDisY. With damping 0.2 and maxDisY 300, a 50 px move adds 40 px at slideDisY 0
        // but only 40 × 150 / 300 = 20 px at slideDisY 150.
        var disY = distanceY * (1 - dampingFactor)
        disY = (disY * (maxDisY.toFloat() - slideDisY) / maxDisY)   // 滑动时的阻尼
        // The sum is capped at maxDisY, and the delta is truncated to Int, so near the cap small
        // moves add nothing. Moving back past the start is clamped to 0 just below.
        slideDisY = if (slideDisY + disY <= maxDisY) {
            slideDisY + disY.toInt()
        } else {
            maxDisY
        }
        slideDisY = if (slideDisY >= 0) {
            slideDisY
        } else {
            0
        }
    }

    /**
     * Calls slideAcross only when slideDisY crosses refreshY in either direction. Listeners get
     * one call per crossing, not one per move.
     */
    private fun slideCanRefresh() {
        if (slideDisY >= refreshY) {
            if (!canRefresh) {
                canRefresh = true
                if (refreshListener != null) {
                    refreshListener!!.slideAcross(head, true)
                }
            }
        } else {
            if (canRefresh) {
                canRefresh = false
                if (refreshListener != null) {
                    refreshListener!!.slideAcross(head, false)
                }
            }
        }
    }

    /**
     * Same edge-triggered rule as slideCanRefresh, applied to the footer and canLoadMore.
     */
    private fun slideCanLoadMore() {
        if (slideDisY >= refreshY) {
            if (!canLoadMore) {
                canLoadMore = true
                if (loadMoreListener != null) {
                    loadMoreListener!!.slideAcross(tail, true)
                }
            }
        } else {
            if (canLoadMore) {
                canLoadMore = false
                if (loadMoreListener != null) {
                    loadMoreListener!!.slideAcross(tail, false)
                }
            }
        }
    }

    /**
     * 内容可否向上滚动
     *
     * @return True if the content can be scrolled up, false otherwise.
     */
    private fun canContentScrollUp(): Boolean {
        // canScrollVertically 参数 -1 检查向上，1 检查向下
        if (content.canScrollVertically(-1))
            return true
        else if (content is ViewGroup) {
            (content as ViewGroup).run {
                // 检测该布局里面是否有子View还可以滚动
                for (index in 0 until childCount) {
                    // Only the content and its direct children are checked, one level deep. Any of
                    // them that can still scroll up keeps the gesture with the content.
                    if (getChildAt(index).canScrollVertically(-1))
                        return true
                }
                return false
            }
        } else
            return false
    }

    /**
     * 内容可否向下滚动
     */
    private fun canContentScrollDown(): Boolean {
        // canScrollVertically 参数 -1 检查向上，1 检查向下
        if (content.canScrollVertically(1))
            return true
        else if (content is ViewGroup) {
            (content as ViewGroup).run {
                // 检测该布局里面是否有子View还可以滚动
                for (index in 0 until childCount) {
                    // Same one-level check downward. A false result, with load-more enabled, lets
                    // an upward drag be claimed by onInterceptTouchEvent.
                    if (getChildAt(index).canScrollVertically(1))
                        return true
                }
                return false
            }
        } else
            return false
    }

    private fun translationY(y: Boolean) {
        // Every animator and drag step goes through here, so isRefreshData always ends up matching
        // the last direction applied. All three views move together, down for refresh and up for
        // load-more. Since the header sits its own height above the top, an offset of 100 shows
        // its bottom 100 px.
        isRefreshData = y
        if (y) {
            head.translationY = slideDisY.toFloat()
            content.translationY = slideDisY.toFloat()
            tail.translationY = slideDisY.toFloat()
        } else {
            head.translationY = -slideDisY.toFloat()
            content.translationY = -slideDisY.toFloat()
            tail.translationY = -slideDisY.toFloat()
        }
    }

    /**
     * 动画关闭刷新的顶部view
     */
    private fun closeHead() {
        // Waits 800 ms, then slides from the current offset to 0 over 300 ms. isRefreshing stays
        // true until the end, so touches stay blocked for the whole close.
        val mValueAnimator = ValueAnimator.ofInt(slideDisY, 0)
        mValueAnimator.duration = 300
        mValueAnimator.interpolator = DecelerateInterpolator()
        mValueAnimator.addUpdateListener { animation ->
            slideDisY = animation.animatedValue as Int
            if (refreshListener != null) {
                refreshListener!!.hidingHead(head, slideDisY)
            }
            translationY(true)
        }
        mValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator){}
            override fun onAnimationRepeat(animator: Animator){}
            override fun onAnimationCancel(animator: Animator){}

            override fun onAnimationEnd(animator: Animator) {
                isRefreshing = false

                srvRefresh.reset()
                if (refreshListener != null) {
                    refreshListener!!.refreshEnd(head, content)
                }
            }
        })
        mValueAnimator.startDelay = 800
        mValueAnimator.start()
    }

    /**
     * 动画关闭刷新的底部view
     */
    private fun closeTail() {
        // Same timing as closeHead for the footer. isLoadingMore is cleared only when the
        // animation ends.
        val mValueAnimator = ValueAnimator.ofInt(slideDisY, 0)
        mValueAnimator.duration = 300
        mValueAnimator.interpolator = DecelerateInterpolator()
        mValueAnimator.addUpdateListener { animation ->
            slideDisY = animation.animatedValue as Int

            if (loadMoreListener != null) {
                loadMoreListener!!.hidingHead(tail, slideDisY)
            }
            translationY(false)
        }
        mValueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator){}

            override fun onAnimationEnd(animator: Animator) {
                isLoadingMore = false
                slvLoadMore.reset()
                if (loadMoreListener != null) {
                    loadMoreListener!!.refreshEnd(tail, content)
                }
            }

            override fun onAnimationCancel(animator: Animator){}
            override fun onAnimationRepeat(animator: Animator){}
        })
        mValueAnimator.startDelay = 800
        mValueAnimator.start()
    }

    /**
     * 延迟后不带动画地关闭加载更多的底部view，并且内容上移
     */
    private fun closeTailNoAnimate(autoScroll: Boolean) {
        CommonUtil.delay(0.8f) {
            // The content is scrolled by slideDisY before slideDisY is zeroed and the upward
            // translation removed. The two shifts cancel, so the visible items stay in place while
            // the footer vanishes and the loaded rows below become reachable; swapping the order
            // would scroll by 0.
            if (autoScroll) {
                when (content) {
                    is ScrollView -> (content as ScrollView).scrollBy(0, slideDisY)
                    is RecyclerView -> (content as RecyclerView).scrollBy(0, slideDisY)
                }
            }
            slideDisY = 0
            if (loadMoreListener != null) {
                loadMoreListener!!.hidingHead(tail, slideDisY)
            }
            translationY(false)
            isLoadingMore = false
            slvLoadMore.reset()
            if (loadMoreListener != null) {
                loadMoreListener!!.refreshEnd(tail, content)
            }
        }
    }

    /**
     * 保证value在min~max之间
     */
    private fun limitValue(value: Float, min: Float, max: Float): Float {
        // Returns a bound when value lies outside it, and value unchanged when equal to or inside
        // the bounds.
        return if (value < min)
            min
        else if (value > max)
            max
        else
            value
    }

    /**
     * 刷新视图的生命周期监听
     */
    interface RefreshListener {
        /**
         * Order for one refresh: sliding and slideAcross on drag steps. On release, either
         * slideDownButNoRefresh, or refreshBegin followed by refreshing. After endRefresh,
         * hidingHead on each closing frame, then refreshEnd.
         */
        fun sliding(head: View, slideDisY: Int)
        fun slideAcross(head: View, canRefresh: Boolean)
        fun slideDownButNoRefresh(head: View, content: View)
        /**
         * Until endRefresh is called after this, isRefreshing stays true and every touch is
         * swallowed.
         */
        fun refreshing(head: View, content: View)
        fun refreshBegin(head: View, content: View)
        fun hidingHead(head: View, slideDisY: Int)
        fun refreshEnd(head: View, content: View)
    }

    /**
     * Leaves only refreshing() abstract, so a subclass still has to start its refresh work there.
     */
    abstract class SimpleRefreshListener : RefreshListener {
        override fun sliding(head: View, slideDisY: Int) {}
        override fun slideAcross(head: View, canRefresh: Boolean) {}
        override fun slideDownButNoRefresh(head: View, content: View) {}
        override fun refreshBegin(head: View, content: View) {}
        override fun hidingHead(head: View, slideDisY: Int) {}
        override fun refreshEnd(head: View, content: View) {}
    }

    /**
     * 加载更多视图的生命周期监听
     */
    interface LoadMoreListener {
        /**
         * Mirrors RefreshListener for the footer. hidingHead reports the footer's remaining offset
         * while it closes, or 0 once on the no-animation success path.
         */
        fun sliding(tail: View, slideDisY: Int)
        fun slideAcross(tail: View, canLoadMore: Boolean)
        fun slideUpButNoRefresh(tail: View, content: View)
        /**
         * Loading starts here, and endLoadMore has to follow to release touches and close the
         * footer.
         */
        fun refreshing(tail: View, content: View)
        fun refreshBegin(tail: View, content: View)
        fun hidingHead(tail: View, slideDisY: Int)
        fun refreshEnd(tail: View, content: View)
    }

    /**
     * Leaves only refreshing() abstract, as SimpleRefreshListener does for refresh.
     */
    abstract class SimpleLoadMoreListener : LoadMoreListener {
        override fun sliding(tail: View, slideDisY: Int) {}
        override fun slideAcross(tail: View, canLoadMore: Boolean) {}
        override fun slideUpButNoRefresh(tail: View, content: View) {}
        override fun refreshBegin(tail: View, content: View) {}
        override fun hidingHead(tail: View, slideDisY: Int) {}
        override fun refreshEnd(tail: View, content: View) {}
    }

}
