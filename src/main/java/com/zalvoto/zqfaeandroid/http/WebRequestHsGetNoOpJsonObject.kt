/*
 * Callback that accepts a JsonObject and ignores it completely.
 */
package com.zalvoto.zqfaeandroid.http

import com.google.gson.JsonObject

internal object WebRequestHsGetNoOpJsonObject : (JsonObject) -> Unit {

    override fun invoke(p1: JsonObject) {}
}
