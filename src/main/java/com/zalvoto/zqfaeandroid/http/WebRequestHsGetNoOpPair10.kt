/*
 * Callback that accepts two strings and does nothing with them.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestHsGetNoOpPair10 : (String, String) -> Unit {

    override fun invoke(p1: String, p2: String) {}
}
