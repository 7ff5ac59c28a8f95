package com.zalvoto.zqfaeandroid.component.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Replaces smooth scrolling so that calls to RecyclerView.smoothScrollToPosition use
 * ItemLinearSmoothScroller's speed and alignment.
 */
class ItemLinearLayoutManager : LinearLayoutManager {
    
    val context: Context;
    
    constructor(context: Context) : super(context){
        this.context = context;
    }

    /**
     * recyclerView and state are ignored; each call starts a new scroller aimed at position.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        val smoothScroller = ItemLinearSmoothScroller(context);
        smoothScroller.targetPosition = position;
        startSmoothScroll(smoothScroller);
    }

}
