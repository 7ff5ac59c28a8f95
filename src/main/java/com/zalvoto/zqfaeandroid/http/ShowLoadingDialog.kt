/*
 * A no-argument action that shows the shared WebRequest loading dialog on the given
 * FragmentManager.
 */
package com.zalvoto.zqfaeandroid.http

import androidx.fragment.app.FragmentManager

/**
 * Description:<ShowLoadingDialog> 显示加载框
 */
class ShowLoadingDialog(private val loadingFm: FragmentManager) : () -> Unit {

    override fun invoke() {
        WebRequest.loadingDialog.show(loadingFm)
    }
}
