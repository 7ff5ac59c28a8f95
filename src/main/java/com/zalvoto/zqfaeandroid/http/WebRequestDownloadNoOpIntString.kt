/*
 * Callback that takes an integer and a string and does nothing.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestDownloadNoOpIntString : (Int, String) -> Unit {

    override fun invoke(p1: Int, p2: String) {}
}
