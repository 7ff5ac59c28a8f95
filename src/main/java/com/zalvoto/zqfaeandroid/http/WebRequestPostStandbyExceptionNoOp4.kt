/*
 * Accepts an Exception and ignores it, serving as a default failure handler.
 */
package com.zalvoto.zqfaeandroid.http

internal object WebRequestPostStandbyExceptionNoOp4 : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
    }
}
