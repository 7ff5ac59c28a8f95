/*
 * Activity base that darkens the status bar on creation and offers a helper to tint a custom
 * toolbar's four text views white; subclasses get the bar styling by calling super.onCreate.
 */
package com.zalvoto.zqfaeandroid.ui.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView

open class HonorBaseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 the colour comes from a resource; assigning only LAYOUT_STABLE clears any
        // light-status-bar flag, so status icons stay light on the dark bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //深色状态栏
            window.statusBarColor = ContextCompat.getColor(this, R.color.honorBlackDark)
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            window.statusBarColor = Color.BLACK
        }
    }

    /**
     * The toolbar must contain all four ids; a missing view yields null and its setTextColor call
     * throws.
     */
    fun setTitleBarAppearancee(tbTitle: Toolbar) {
        val itvLeft = tbTitle.findViewById<IconTextView>(R.id.itvLeft)
        val tvTitle = tbTitle.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = tbTitle.findViewById<TextView>(R.id.tvSubTitle)
        val itvRight = tbTitle.findViewById<IconTextView>(R.id.itvRight)
        val tag = ContextCompat.getColor(this, R.color.honorWhiteNormal)

        itvLeft.setTextColor(tag)
        tvTitle.setTextColor(tag)
        tvSubTitle.setTextColor(tag)
        itvRight.setTextColor(tag)
    }
}
