/*
 * Callback that takes an optional exception and ignores it.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestDownloadNoOpException : (Exception?) -> Unit {

    override fun invoke(p1: Exception?) {}
}
