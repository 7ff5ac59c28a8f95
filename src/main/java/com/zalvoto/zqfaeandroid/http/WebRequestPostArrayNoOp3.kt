/*
 * Accepts a JsonArray and does nothing, serving as a default handler.
 */
package com.zalvoto.zqfaeandroid.http

import com.google.gson.JsonArray

internal object WebRequestPostArrayNoOp3 : (JsonArray) -> Unit {
    override fun invoke(p1: JsonArray) {
    }
}
