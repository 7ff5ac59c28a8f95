/*
 * Callback that accepts an optional exception and does nothing with it.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestHsGetNoOpException11 : (Exception?) -> Unit {

    override fun invoke(p1: Exception?) {}
}
