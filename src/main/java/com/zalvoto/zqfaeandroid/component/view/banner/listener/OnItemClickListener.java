package com.zalvoto.zqfaeandroid.component.view.banner.listener;

/**
 * Receives the position of the clicked item.
 */
public interface OnItemClickListener {

    /**
     * @param position Item position
     */
    void onItemClick(int position);
}
