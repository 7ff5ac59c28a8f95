/*
 * Callback that shows the shared WebRequest loading dialog in the given fragment manager.
 */
package com.zalvoto.zqfaeandroid.http

import androidx.fragment.app.FragmentManager

internal class WebRequestHsGetShowLoading(private val loadingFm: FragmentManager) : () -> Unit {

    override fun invoke() {

        WebRequest.loadingDialog.show(loadingFm)
    }
}
