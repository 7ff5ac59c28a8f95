/*
 * Shows the shared WebRequest loading dialog on the given FragmentManager when invoked.
 */
package com.zalvoto.zqfaeandroid.http

import androidx.fragment.app.FragmentManager

internal class WebRequestPostShowLoading7(
    private val loadingFm: FragmentManager
) : () -> Unit {
    override fun invoke() {
        WebRequest.loadingDialog.show(loadingFm)
    }
}
