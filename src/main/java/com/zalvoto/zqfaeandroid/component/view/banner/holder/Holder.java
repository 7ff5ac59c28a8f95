/*
 * Contract for banner page holders: createView builds a page's view, then UpdateUI binds one
 * item's data at a position.
 */
package com.zalvoto.zqfaeandroid.component.view.banner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    /**
     * 创建View
     */
    View createView(Context context);

    /**
     * 绑定数据，更新UI
     */
    void UpdateUI(Context context, int position, T data);
}
