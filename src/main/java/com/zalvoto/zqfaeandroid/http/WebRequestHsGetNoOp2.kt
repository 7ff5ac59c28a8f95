/*
 * No-argument callback whose invocation has no effect at all.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestHsGetNoOp2 : () -> Unit {

    override fun invoke() {}
}
