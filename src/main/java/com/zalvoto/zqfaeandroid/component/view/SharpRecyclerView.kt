package com.zalvoto.zqfaeandroid.component.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The app's list view: a plain RecyclerView that BetterHRecyclerView and BetterVRecyclerView
 * extend with their touch handling.
 */
open class SharpRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle)
