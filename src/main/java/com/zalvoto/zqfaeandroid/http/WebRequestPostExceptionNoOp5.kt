/*
 * Accepts an Exception and ignores it, serving as a default failure handler.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestPostExceptionNoOp5 : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
    }
}
