/*
 * Holds process-wide helpers: a click debounce whose last timestamp lives in the companion object,
 * and a lazily created Handler for posting, cancelling one, or cancelling all delayed tasks.
 */
package com.zalvoto.zqfaeandroid.util

import android.os.Handler

class CommonUtil {

    companion object {

        // 屏蔽快速点击事件
        private const val FAST_CLICK_TIME_SPAN = 600L
        private var lastClickTime: Long = 0
        fun isFastDoubleClick(): Boolean {
            val currentTime = System.currentTimeMillis()
            val timeSpan = currentTime - lastClickTime
            // The timestamp is updated on every call, so a run of taps each within 600 ms of the
            // last keeps returning true.
            lastClickTime = currentTime
            if (timeSpan <= FAST_CLICK_TIME_SPAN) {
                return true
            }
            return false
        }

        /**
         * 延迟执行代码
         */
        private val handler by lazy { Handler() }
        fun delay(delaySeconds: Float, task: () -> Unit): Runnable {
            val runnable = Runnable {
                task.invoke()
            }
            // 0.5 seconds becomes 500 ms; fractions below one millisecond are truncated.
            val ms  = (delaySeconds * 1000).toLong()
            handler.postDelayed(runnable, ms)
            return runnable
        }
        fun cancel(runnable: Runnable?) {
            if (runnable == null) return
            handler.removeCallbacks(runnable)
        }
        fun cancelAll() {
            // A null token removes every callback and message on this shared handler, including
            // tasks posted by other callers.
            handler.removeCallbacksAndMessages(null)
        }

    }

}
