/*
 * Gson accessors come in pairs. A name ending in Value returns a fallback (0, "", false, or a new
 * empty JsonArray/JsonObject) when the key is missing, the value is JSON null, or conversion
 * throws. The bare name returns null in those same cases. Every accessor catches all exceptions,
 * so a wrong type never reaches the caller. The JsonElement overloads apply the same rules to the
 * element itself. int_ and boolean_ only delegate.
 */
package com.zalvoto.zqfaeandroid.util.extension

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.math.BigDecimal

/**
 * Desc：JsonObject与JsonElement扩展函数
 *
 */
fun JsonObject.longValue(key: String): Long = try {
    // A missing key gives null from get, which the elvis turns into 0. A value that cannot be read
    // as a number makes asLong throw, which is also caught as 0.
    this[key]?.let { if (it.isJsonNull) 0L else it.asLong } ?: 0L
} catch (e: Exception) {
    0L
}

fun JsonObject.long(key: String): Long? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asLong }
} catch (e: Exception) {
    null
}

/**
 * A quoted numeric string is accepted, so "42" reads as 42.
 */
fun JsonObject.intValue(key: String): Int = try {
    this[key]?.let { if (it.isJsonNull) 0 else it.asInt } ?: 0
} catch (e: Exception) {
    0
}

fun JsonObject.int(key: String): Int? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asInt }
} catch (e: Exception) {
    null
}

fun JsonObject.stringValue(key: String): String = try {
    // asString on a number returns its text, so 12 becomes "12". On an object or array it throws,
    // so "" is returned.
    this[key]?.let { if (it.isJsonNull) "" else it.asString } ?: ""
} catch (e: Exception) {
    ""
}

fun JsonObject.string(key: String): String? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asString }
} catch (e: Exception) {
    null
}

fun JsonObject.floatValue(key: String): Float = try {
    this[key]?.let { if (it.isJsonNull) 0.0f else it.asFloat } ?: 0.0f
} catch (e: Exception) {
    0.0f
}

fun JsonObject.float(key: String): Float? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asFloat }
} catch (e: Exception) {
    null
}

fun JsonObject.doubleValue(key: String): Double = try {
    this[key]?.let { if (it.isJsonNull) 0.0 else it.asDouble } ?: 0.0
} catch (e: Exception) {
    0.0
}

fun JsonObject.double(key: String): Double? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asDouble }
} catch (e: Exception) {
    null
}

fun JsonObject.bigDecimalValue(key: String): BigDecimal = try {
    // asBigDecimal parses the exact text, so 0.1 stays 0.1 instead of its nearest double.
    this[key]?.let { if (it.isJsonNull) BigDecimal(0) else it.asBigDecimal } ?: BigDecimal(0)
} catch (e: Exception) {
    BigDecimal(0)
}

fun JsonObject.bigDecimal(key: String): BigDecimal? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asBigDecimal }
} catch (e: Exception) {
    null
}

fun JsonObject.booleanValue(key: String): Boolean = try {
    // A string reads as true only for "true", in any case. The number 1 reads as false rather than
    // failing.
    this[key]?.let { if (it.isJsonNull) false else it.asBoolean } ?: false
} catch (e: Exception) {
    false
}

fun JsonObject.boolean(key: String): Boolean? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asBoolean }
} catch (e: Exception) {
    null
}

fun JsonObject.jsonArrayValue(key: String): JsonArray = try {
    // The fallback is a new detached array. A present array is returned as the stored instance, so
    // edits to it change the receiver.
    this[key]?.let { if (it.isJsonNull) JsonArray() else it.asJsonArray } ?: JsonArray()
} catch (e: Exception) {
    JsonArray()
}

fun JsonObject.jsonArray(key: String): JsonArray? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asJsonArray }
} catch (e: Exception) {
    null
}

fun JsonObject.jsonObjectValue(key: String): JsonObject = try {
    this[key]?.let { if (it.isJsonNull) JsonObject() else it.asJsonObject } ?: JsonObject()
} catch (e: Exception) {
    JsonObject()
}

fun JsonObject.jsonObject(key: String): JsonObject? = try {
    this[key]?.let { if (it.isJsonNull) null else it.asJsonObject }
} catch (e: Exception) {
    null
}

fun JsonElement?.jsonObjectValue(): JsonObject = try {
    // Both a null receiver and JSON null give an empty object. A primitive makes asJsonObject
    // throw, which is caught.
    this?.let { if (it.isJsonNull) JsonObject() else it.asJsonObject } ?: JsonObject()
} catch (e: Exception) {
    JsonObject()
}

fun JsonElement?.jsonObject(): JsonObject? = try {
    this?.let { if (it.isJsonNull) null else it.asJsonObject }
} catch (e: Exception) {
    null
}

fun JsonElement?.jsonArrayValue(): JsonArray = try {
    this?.let { if (it.isJsonNull) JsonArray() else it.asJsonArray } ?: JsonArray()
} catch (e: Exception) {
    JsonArray()
}

fun JsonElement?.jsonArray(): JsonArray? = try {
    this?.let { if (it.isJsonNull) null else it.asJsonArray }
} catch (e: Exception) {
    null
}

fun JsonObject.int_(key: String): Int? = int(key)

fun JsonObject.boolean_(key: String): Boolean? = boolean(key)
