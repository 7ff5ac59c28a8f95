/*
 * No-argument callback that does nothing when it is invoked.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestDownloadNoOp : () -> Unit {

    override fun invoke() {}
}
