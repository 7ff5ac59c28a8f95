/*
 * Each of the four start overloads calls the platform method and then overridePendingTransition.
 * That call has to come right after the start to replace the default animation for that launch.
 */
package com.zalvoto.zqfaeandroid.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvoto.zqfaeandroid.R

/**
 * 任何Activity都需要继承这个BaseActivity
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Gives activities the same commonContext name that fragments use, so shared helpers can ask
     * either one for a context.
     */
    val commonContext: Context
        get() = this

    /**
     * Every start overload applies the same right-slide transition, as BaseFragment does.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        super.startActivity(intent, options)
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_slient)
    }
}
