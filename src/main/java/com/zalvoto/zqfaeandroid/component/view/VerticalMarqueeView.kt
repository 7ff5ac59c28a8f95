/*
 * Shows a list of strings one at a time, flipping vertically between them at a fixed interval. The
 * constructor reads styled attributes into the text style, the interval and the animation
 * settings. start then rebuilds one TextView child per string, tags each child with its index and
 * wires its click to the listener. Flipping begins only when there is more than one string, and
 * getPosition reads the index back from the tag of the child on screen.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.ViewFlipper
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.ScreenUtil

/**
 * 垂直滚动的广播自定义控件
 * */
class VerticalMarqueeView : ViewFlipper {

    //    文本的内容
    var notices: List<String> = ArrayList()
    //    每一个消息停留的时间
    private var interval = 2000
    //    动画执行的时间
    private var animDuration = 500
    //    文本的大小
    private var textSize = 14
    //    文本的颜色
    private var textColor = -0x1
    //    文本的位置
    private var gravity = Gravity.START or Gravity.CENTER_VERTICAL
    //    文本是否单行显示
    private var singleLine = false

    /**
     * 消息的监听
     * */
    private var onItemClickListener: OnItemClickListener? = null

    companion object {
        /**
         * Values of the gravity attribute; any other value falls back to start alignment.
         */
        private const val TEXT_GRAVITY_LEFT = 0x0
        private const val TEXT_GRAVITY_CENTER = 0x1
        private const val TEXT_GRAVITY_RIGHT = 0x2
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
//        获取配置数据
        val a = context.obtainStyledAttributes(attrs, R.styleable.VerticalMarqueeView)
        // The interval is in milliseconds and becomes flipInterval, the time each string stays on
        // screen.
        interval = a.getInteger(R.styleable.VerticalMarqueeView_interval, interval)
//        是否設置了动画的时间
        val mHasAnimDuration = a.hasValue(R.styleable.VerticalMarqueeView_animDuration)
//        是否单行显示
        singleLine = a.getBoolean(R.styleable.VerticalMarqueeView_singleLine, singleLine)
//        动画的时间
        animDuration = a.getInteger(R.styleable.VerticalMarqueeView_animDuration, animDuration)
//        文字的大小
        if (a.hasValue(R.styleable.VerticalMarqueeView_textSize)) {
            val textSizePx = a.getDimension(R.styleable.VerticalMarqueeView_textSize, textSize.toFloat())
            // Stored in sp because the TextView.textSize setter used in createTextView reads its
            // value as sp, while getDimension returns pixels.
            textSize = ScreenUtil.px2sp(context, textSizePx).toInt()
        }

//        文字的颜色
        textColor = a.getColor(R.styleable.VerticalMarqueeView_textColor, textColor)

//        文本的位置
        gravity = when (a.getInt(R.styleable.VerticalMarqueeView_gravity, TEXT_GRAVITY_LEFT)) {
//            左边显示
            TEXT_GRAVITY_LEFT -> Gravity.START or Gravity.CENTER_VERTICAL
//            中间显示
            TEXT_GRAVITY_CENTER -> Gravity.CENTER
//            右边显示
            TEXT_GRAVITY_RIGHT -> Gravity.END or Gravity.CENTER_VERTICAL
//           不设置位置
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
        // Recycle the typed array only after every value is read; it must not be used afterward.
        a.recycle()

        this.flipInterval = interval
        var animIn = AnimationUtils.loadAnimation(context, R.anim.vertical_marquee_in)
        if (mHasAnimDuration) animIn.duration = animDuration.toLong()
        this.inAnimation = animIn

        var animOut = AnimationUtils.loadAnimation(context, R.anim.vertical_marquee_out)
        if (mHasAnimDuration) animOut.duration = animDuration.toLong()
        this.outAnimation = animOut
    }

    /**
     * 开始动画
     * */
    fun startWithList(notices: List<String>) {
        this.notices = notices
        start()
    }

    /**
     * 开始滚动数据显示
     *
     */
    fun start(): Boolean {
        // On an empty list the current children are left in place and false is returned.
        if (notices.isEmpty()) return false
//        移除所有子view
        this.removeAllViews()
        for (i in notices.indices) {
//            创建textview
            val textView = createTextView(notices[i], i)
//            点击事件
            textView.setOnClickListener {
                // The listener is looked up at click time, so one set after start still receives
                // clicks; i is this string's index in notices.
                onItemClickListener?.onItemClick(i, textView)
            }
            this.addView(textView)
        }
        // A single string is shown without flipping.
        if (notices.size > 1) {
            this.startFlipping()
        }
        return true
    }

    /**
     * 获取當前播放的位置
     * */
    fun getPosition(): Int {
        // Relies on createTextView having tagged each child with its Int index.
        return currentView.tag as Int
    }

    /**
     * 设置消息的监听
     * */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * 创建显示的文本
     */
    private fun createTextView(text: String, position: Int): TextView {
        val textView = TextView(context)
        textView.gravity = gravity
//        设置textview的内容
        textView.text = text
//        文本的颜色
        textView.setTextColor(textColor)
//        字体的大小
        textView.textSize = textSize.toFloat()
//        说明是单行显示
        if (singleLine) {
            textView.maxLines = 1
            textView.ellipsize = TextUtils.TruncateAt.END
        }
        // This tag holds the index that getPosition returns.
        textView.tag = position
        return textView
    }

    /**
     * 回调接口，点击监听事件
     */
    interface OnItemClickListener {
        /**
         * item 点击事件
         *
         * @param position 下标
         * @param textView 在位置处的TextView
         */
        fun onItemClick(position: Int, textView: TextView)
    }
}
