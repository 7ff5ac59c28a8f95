/*
 * Fragment base giving the same white toolbar tinting as the activity helper.
 */
package com.zalvoto.zqfaeandroid.ui.base

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalvoto.zqfaeandroid.R
import com.zalvoto.zqfaeandroid.component.view.IconTextView

open class HonorBaseFragment : BaseFragment() {
    fun setTitleBarAppearancee(tbTitle: Toolbar) {
        val itvLeft = tbTitle.findViewById<IconTextView>(R.id.itvLeft)
        val tvTitle = tbTitle.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = tbTitle.findViewById<TextView>(R.id.tvSubTitle)
        val itvRight = tbTitle.findViewById<IconTextView>(R.id.itvRight)
        // commonContext lets the colour resolve even when detached, via the application context;
        // all four ids must still exist in the toolbar.
        val tag = ContextCompat.getColor(commonContext, R.color.honorWhiteNormal)

        itvLeft.setTextColor(tag)
        tvTitle.setTextColor(tag)
        tvSubTitle.setTextColor(tag)
        itvRight.setTextColor(tag)
    }
}
