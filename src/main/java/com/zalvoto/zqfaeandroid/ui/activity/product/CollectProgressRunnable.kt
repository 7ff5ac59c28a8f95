/*
 * Animates the collect progress bar and its text label on ProductDetailActivity up to a fractional
 * progress value. The bar fills over 1.2 s after a 1.6 s delay, and the label slides along the bar
 * 0.4 s later so it follows the fill. Both views are looked up by id on each use.
 */
package com.zalvoto.zqfaeandroid.ui.activity.product

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvoto.zqfaeandroid.R
import java.math.BigDecimal

internal class CollectProgressRunnable(private val activity: ProductDetailActivity, private val progress: BigDecimal) : Runnable {
    override fun run() {
        // Skips the animation when the bar already shows the target. For example, progress 0.35
        // maps to 35, so a bar already at 35 is left alone.
        if (Math.abs(activity.findViewById<ProgressBar>(R.id.pbCollect).progress - (progress * BigDecimal(100)).toInt()) == 0) {
            return
        }
        // Resets the bar and the label so both animate up from zero.
        activity.findViewById<ProgressBar>(R.id.pbCollect).progress = 0
        activity.findViewById<TextView>(R.id.tvCollect).translationX = 0.0f

        val animator1 = ValueAnimator.ofFloat(0f, progress.toFloat())
        animator1.duration = 1200
        animator1.startDelay = 1600
        animator1.interpolator = AccelerateDecelerateInterpolator()
        animator1.addUpdateListener { animation ->
            activity.findViewById<ProgressBar>(R.id.pbCollect).progress = ((animation.animatedValue as Float) * 100).toInt()
        }
        animator1.start()

        val maxWidth = activity.findViewById<ProgressBar>(R.id.pbCollect).measuredWidth
        // The label's travel is scaled to the bar width minus its own width, so it stays inside
        // the bar. For example, a 500 px bar, a 100 px label and progress 0.5 give 200 px. Both
        // widths are measured sizes, so this needs the views to be laid out already.
        val animator2 = ValueAnimator.ofFloat(0f, (maxWidth - activity.findViewById<TextView>(R.id.tvCollect).measuredWidth) * progress.toFloat())
        animator2.duration = 1200
        animator2.startDelay = 2000
        animator2.interpolator = AccelerateDecelerateInterpolator()
        animator2.addUpdateListener { animation ->
            activity.findViewById<TextView>(R.id.tvCollect).translationX = animation.animatedValue as Float
        }
        animator2.start()
    }
}
