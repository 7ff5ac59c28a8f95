/*
 * Accepts an error code and message and ignores both, as a default.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestUploadErrorNoOp5 : (Int, String) -> Unit {
    override fun invoke(p1: Int, p2: String) {
    }
}
