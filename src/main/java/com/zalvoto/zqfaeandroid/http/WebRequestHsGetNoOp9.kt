/*
 * Accepts a JsonObject and does nothing, serving as a default handler.
 */
package com.zalvoto.zqfaeandroid.http

import com.google.gson.JsonObject

internal object WebRequestHsGetNoOp9 : (JsonObject) -> Unit {
    override fun invoke(p1: JsonObject) {
    }
}
