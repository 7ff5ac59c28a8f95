/*
 * Accepts a JsonArray and does nothing, serving as a default success handler.
 */
package com.zalvoto.zqfaeandroid.http

import com.google.gson.JsonArray

internal object WebRequestUploadArrayNoOp4 : (JsonArray) -> Unit {
    override fun invoke(p1: JsonArray) {
    }
}
