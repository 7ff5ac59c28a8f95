/*
 * A no-argument action that does nothing, used as a default callback.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestPostNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
