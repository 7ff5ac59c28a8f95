/*
 * Captures the generic type Map<String, String> so Gson can deserialize into it.
 */
package com.zalvoto.zqfaeandroid.http

import com.google.gson.reflect.TypeToken

class WebRequestHsGetParamsType : TypeToken<Map<String, String>>()
