/*
 * Accepts a Float progress value and ignores it, as a default listener.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestUploadProgressNoOp2 : (Float) -> Unit {
    override fun invoke(p1: Float) {
    }
}
