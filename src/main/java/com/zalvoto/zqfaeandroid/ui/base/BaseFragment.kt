/*
 * Base fragment that supplies a context even when detached and makes every activity it starts,
 * with or without a result or options, play a slide-in animation by calling
 * overridePendingTransition right after the framework call.
 */
package com.zalvoto.zqfaeandroid.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.application.AppApplication

/**
 * 任何Fragement都需要继承这个BaseFragement
 * */
open class BaseFragment : Fragment() {
    /**
     * Lazy keeps its first value, so if first read before attach it stays the application context
     * for the fragment's life.
     */
    val commonContext: Context by lazy {
        context ?: AppApplication.instance.applicationContext
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // Must come after super so it applies to the transition just started; skipped when no
        // activity is attached.
        activity?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        super.startActivity(intent, options)
        activity?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        activity?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        activity?.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }
}
