/*
 * Turns an inflated frame into a button that plays a loading sequence: it narrows to a square
 * showing a spinner, then pops in a positive or negative stroke icon, then widens back to its
 * earlier width. startLoading moves loadingState from INITIAL to LOADING and records oldWidth,
 * stopLoading moves it to SUCCESS or FAILED, and back2Initial, run after a delay or by the caller,
 * restores width and state. Clicks and startLoading are only honoured in INITIAL, and back2Initial
 * depends on the oldWidth that startLoading saved. Background, enabled state and click handling
 * are passed on to the inner flBackground frame rather than applied to this outer layout.
 */
package com.zalvoto.zqfaeandroid.component.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.getDrawableOrThrow

import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.util.CommonUtil
import com.zalvoto.zqfaeandroid.util.ScreenUtil

class LoadingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Gates clicks and startLoading; only back2Initial returns it to INITIAL.
     */
    private var loadingState: LoadingState = LoadingState.INITIAL
    /**
     * Kept so setEnabled(true) can put the caller's drawable back after the gray disabled drawable
     * replaced it.
     */
    private var backgroundDable: Drawable? = null
    private var flBackground: FrameLayout? = null
    private lateinit var mlvMain: MaterialLoadingView
    private lateinit var snvMain: StrokeNegativeView
    private lateinit var spvMain: StrokePositiveView
    private lateinit var tvTitle: TextView
    private var foregroundColor = Color.WHITE
    private var listener: View.OnClickListener? = null
    /**
     * Width of flBackground when loading started; back2Initial animates and lays out back to this
     * value.
     */
    private var oldWidth: Int = 0
    /**
     * Elevation from attribute index 2, reapplied on enable because disabling sets it to 0.
     */
    private var enabledElevation: Float = 0f
    var loadingStateChangedListener: LoadingStateChangedListener? = null


    init {
        initViews()
        // Must run after initViews, because the setters it calls write to the inflated child
        // views.
        initAttrs(attrs)
    }

    private fun initViews() {

        val contentView = LayoutInflater.from(context).inflate(R.layout.loading_button, this, true)


        flBackground = contentView.findViewById<View>(R.id.flBackground) as FrameLayout
        mlvMain = contentView.findViewById<View>(R.id.mlvMain) as MaterialLoadingView
        spvMain = contentView.findViewById<View>(R.id.spvMain) as StrokePositiveView
        snvMain = contentView.findViewById<View>(R.id.snvMain) as StrokeNegativeView
        tvTitle = contentView.findViewById<View>(R.id.tvTitle) as TextView
    }

    private fun initAttrs(attrs: AttributeSet?) {
        // Goes through super because this class's own setBackgroundColor override does nothing.
        super.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingButton)
        var drawable: Drawable
        // Index 0 is the background drawable; getDrawableOrThrow throws when the attribute is
        // absent, so the primary_button drawable is used instead.
        try {
            drawable = typedArray.getDrawableOrThrow(0)
        } catch (exception: Exception) {
            drawable = ContextCompat.getDrawable(context, R.drawable.primary_button)!!
        }


        background = drawable

        // Defaults to 3dp when index 2 is not set.
        enabledElevation = typedArray.getDimension(2, ScreenUtil.dp2px(context, 3f))
        flBackground?.elevation = enabledElevation

        // Index 1 is the foreground colour (white by default) and index 3 the title; a missing
        // title becomes an empty string, which hides the text view.
        setForeground(typedArray.getColor(1, Color.WHITE))
        setText(typedArray.getString(3) ?: "")

        typedArray.recycle()


    }

    /**
     * Redirects the drawable to the inner frame, so the outer layout keeps the transparent colour
     * set in initAttrs.
     */
    override fun setBackground(background: Drawable) {
        backgroundDable = background
        flBackground?.background = background
    }

    /**
     * Left empty, so foreground drawables set on the outer layout are dropped; use
     * setForeground(Int) for the colour.
     */
    override fun setForeground(foreground: Drawable?) {

    }

    override fun setBackgroundColor(color: Int) {

    }

    override fun setBackgroundResource(resid: Int) {

    }

    /**
     * A new wrapper is attached each time; with a null listener the frame still takes clicks but
     * forwards nothing.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        listener = l
        flBackground?.setOnClickListener(OnClickListener())
    }

    /**
     * The disabled look swaps in gray_button and textColorGray without touching backgroundDable or
     * foregroundColor, so enabling again restores the caller's choices.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        flBackground?.isEnabled = enabled
        if (enabled) {
            // Re-enabling restores the elevation read from the attribute.
            flBackground?.elevation = enabledElevation
            flBackground?.background = backgroundDable
            setForegroundInSide(foregroundColor)
        } else {
            flBackground?.elevation = 0f
            flBackground?.background = ContextCompat.getDrawable(context, R.drawable.gray_button)
            setForegroundInSide(ContextCompat.getColor(context, R.color.textColorGray))
        }
    }


    /**
     * Unlike setForegroundInSide, this stores the colour so it survives a disable and enable
     * cycle.
     */
    fun setForeground(color: Int) {
        foregroundColor = color
        mlvMain.strokeColor = color
        tvTitle.setTextColor(color)
    }


    fun setText(text: String) {
        tvTitle.text = text
        // An empty title is GONE rather than just blank, so it takes no space.
        tvTitle.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun getText(): String {
        return tvTitle.text.toString()
    }


    fun startLoading(doThingsAfterStart: () -> Unit = {}) {


        // Calls made while loading, showing a result or restoring are ignored.
        if (loadingState != LoadingState.INITIAL) return
        loadingState = LoadingState.LOADING

        val alphaAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = DecelerateInterpolator()
            duration = 480
            addUpdateListener {
                val percent = it.animatedValue as Float
                mlvMain.alpha = percent
                tvTitle.alpha = 1 - percent
            }
        }
        // Read at call time, so the button must already be laid out or the width starts from 0.
        oldWidth = flBackground?.width ?: 0
        val newWidth = ScreenUtil.dp2px(context, 38f).toInt()
        val offset = ScreenUtil.dp2px(context, 6f).toInt()

        // Shrinks and centres the frame into a newWidth square, for example with oldWidth 300px,
        // newWidth 76px and offset 12px: flOffset = (300 - 76) / 2 = 112, giving left 124, top 12,
        // right 200, bottom 88.
        val scaleAnim = ValueAnimator.ofInt(oldWidth, newWidth).apply {
            interpolator = DecelerateInterpolator()
            duration = 360
            addUpdateListener {
                val width = it.animatedValue as Int
                val flOffset = ((oldWidth - width) / 2f).toInt()
                flBackground?.layout(
                        flOffset + offset,
                        offset,
                        flOffset + offset + width,
                        offset + newWidth
                )
            }
        }

        val animatorSet = AnimatorSet().apply {
            // Both animators begin together 220ms after start.
            startDelay = 220
            playTogether(alphaAnim, scaleAnim)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    flBackground?.apply {
                        // The cast needs flBackground's parent in the layout to be a LinearLayout;
                        // pinning the width keeps the square after later layout passes, which
                        // layout() alone would undo.
                        val params = layoutParams as LinearLayout.LayoutParams
                        params.width = newWidth
                        layoutParams = params
                    }
                    flBackground?.requestLayout()
                    // If stopLoading already changed the state, the start callback and
                    // doThingsAfterStart are skipped.
                    if (loadingState == LoadingState.LOADING) {
                        loadingStateChangedListener?.startLoading()
                        doThingsAfterStart()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {
                    // The spinner is not started if the state left LOADING during the start delay.
                    if (loadingState == LoadingState.LOADING) mlvMain.start()
                }

            })
        }

        animatorSet.start()

    }

    /**
     * back2InitDelay -1不自动复原，等待用户执行back2Initial()
     */
    fun stopLoading(
        isSuccess: Boolean = true,
        back2InitDelay: Float = 0.8f,
        doThingsAfterStop: () -> Unit = {}
    ) {
        // No check of the current state is made, so the result animation also plays if loading was
        // never started.
        loadingState = when (isSuccess) {
            true -> LoadingState.SUCCESS
            false -> LoadingState.FAILED
        }

        when (isSuccess) {
            true -> stopLoadingPositiveEnd(back2InitDelay, doThingsAfterStop)
            false -> stopLoadingNegativeEnd(back2InitDelay, doThingsAfterStop)
        }
    }

    /**
     * isSuccess picks which stroke icon fades out, and should match the value passed to
     * stopLoading; the title fades back in at the same time.
     */
    fun back2Initial(isSuccess: Boolean = true) {
        val alphaAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = DecelerateInterpolator()
            duration = 380
            addUpdateListener {
                val percent = it.animatedValue as Float
                if (isSuccess) spvMain.alpha = percent else snvMain.alpha = percent
                tvTitle.alpha = 1 - percent
            }
        }
        val newWidth = ScreenUtil.dp2px(context, 38f).toInt()
        val offset = ScreenUtil.dp2px(context, 6f).toInt()
        // Reverse of the shrink in startLoading: width runs from the newWidth square back to
        // oldWidth while staying centred on the original box.
        val scaleAnim = ValueAnimator.ofInt(newWidth, oldWidth).apply {
            interpolator = DecelerateInterpolator()
            duration = 360
            addUpdateListener {
                val width = it.animatedValue as Int
                val flOffset = ((oldWidth - width) / 2f).toInt()
                flBackground?.layout(flOffset + offset, offset, flOffset + offset + width, offset + newWidth)
            }
        }

        val set = AnimatorSet().apply {
            playTogether(scaleAnim, alphaAnim)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    flBackground?.apply {
                        val params = layoutParams as LinearLayout.LayoutParams
                        params.width = oldWidth
                        layoutParams = params
                    }
                    flBackground?.requestLayout()
                    // The state returns to INITIAL only here, after the width is restored, so
                    // clicks stay blocked during the whole restore animation.
                    loadingState = LoadingState.INITIAL
                    loadingStateChangedListener?.endLoading()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            })
        }
        set.start()
    }


    private fun stopLoadingPositiveEnd(back2InitDelay: Float, doThingsAfterStop: () -> Unit) {
        // Hidden first so the icon does not show during the 360ms start delay.
        spvMain.alpha = 0f
        mlvMain.stop()
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            // The overshoot makes scale pass 1 before settling, and the end listener snaps scale
            // and alpha to exactly 1.
            interpolator = OvershootInterpolator()
            duration = 660
            startDelay = 360
            addUpdateListener {
                spvMain.scaleX = it.animatedValue as Float
                spvMain.scaleY = it.animatedValue as Float
                spvMain.alpha = it.animatedValue as Float
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    spvMain.alpha = 1f
                    spvMain.scaleX = 1f
                    spvMain.scaleY = 1f
                    // A delay of -1 leaves the icon shown until back2Initial is called by the
                    // caller.
                    if (back2InitDelay != -1f) {
                        CommonUtil.delay(back2InitDelay) {
                            back2Initial(true)
                        }
                    }
                    // Runs right after the restore is scheduled and before the listener's
                    // loadingSuccess.
                    doThingsAfterStop()
                    loadingStateChangedListener?.loadingSuccess()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            })
        }
        anim.start()
    }

    /**
     * Same sequence as stopLoadingPositiveEnd, using the negative stroke view, back2Initial(false)
     * and loadingFailed.
     */
    private fun stopLoadingNegativeEnd(back2InitDelay: Float, doThingsAfterStop: () -> Unit) {
        snvMain.alpha = 0f
        mlvMain.stop()
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = OvershootInterpolator()
            duration = 660
            startDelay = 360
            addUpdateListener {
                snvMain.scaleX = it.animatedValue as Float
                snvMain.scaleY = it.animatedValue as Float
                snvMain.alpha = it.animatedValue as Float
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    snvMain.alpha = 1f
                    snvMain.scaleX = 1f
                    snvMain.scaleY = 1f
                    if (back2InitDelay != -1f) {
                        CommonUtil.delay(back2InitDelay) {
                            back2Initial(false)
                        }
                    }
                    doThingsAfterStop()
                    loadingStateChangedListener?.loadingFailed()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            })
        }
        anim.start()
    }

    /**
     * Recolours without storing into foregroundColor, so the disabled gray does not overwrite the
     * colour restored on enable.
     */
    private fun  setForegroundInSide(color: Int) {
        mlvMain.strokeColor = color
        tvTitle.setTextColor(color)
    }

    // Forwards clicks only while the button is idle
    private inner class OnClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (loadingState == LoadingState.INITIAL) listener?.onClick(v)
        }
    }

    /**
     * Callbacks fire in order: startLoading once the shrink finishes, loadingSuccess or
     * loadingFailed once the icon settles, and endLoading once the width is restored.
     */
    interface LoadingStateChangedListener {
        fun startLoading()
        fun endLoading()
        fun loadingSuccess()
        fun loadingFailed()
    }


    /**
     * INITIAL is the only state that accepts clicks or a new startLoading.
     */
    enum class LoadingState {
        INITIAL, LOADING, SUCCESS, FAILED
    }
}
