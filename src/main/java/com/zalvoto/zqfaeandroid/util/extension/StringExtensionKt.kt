/*
 * Adds String helpers for an Android app: toasts, lenient JSON and date parsing, phone and card
 * formatting, masking of names, accounts, IDs and card numbers, MD5 and Base64 conversion, regex
 * checks for input forms, and a heuristic for garbled text. Most helpers turn failures into a
 * fallback value (an empty JSON value, a default date, "-1" or "") instead of throwing. toMd5 uses
 * the private hashData, calculateHash and hexStringFromBytes in that order. isMessyCode relies on
 * Char.isChinese to decide which characters count as valid text.
 */
package com.zalvoto.zqfaeandroid.util.extension

import android.content.Context
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.codec.binary.Base64

/** 扩展String方法 */

fun String.toast(context: Context, isShort : Boolean = true){
    Toast.makeText(context, this, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}

/**
 * Null or empty input gives an empty JsonObject without parsing; valid JSON that is an array or
 * primitive makes asJsonObject throw, which is caught and also yields an empty object.
 */
fun String?.toJsonObject() = if (isNullOrEmpty())  JsonObject() else try {
    JsonParser().parse(this).asJsonObject
} catch (e : Exception){
    e.printStackTrace()
    JsonObject()
}

fun String?.toJsonArray() = if (isNullOrEmpty()) JsonArray() else try {
    JsonParser().parse(this).asJsonArray
} catch (e : Exception){
    e.printStackTrace()
    JsonArray()
}

/**
 * Unparseable text makes SimpleDateFormat throw ParseException, so the result is defaultDate,
 * which is null unless one is passed.
 */
fun String.toDateObj(format: String = "yyyy-MM-dd HH:mm:ss", defaultDate: Date? = null) = try {
    SimpleDateFormat(format, Locale.getDefault()).parse(this)
} catch (e : Exception) {
    defaultDate
}

/**
 * Expects at least 7 characters, or substring throws; "13812345678" becomes "138 1234 5678".
 */
fun String.toPhoneFormat() = "${take(3)} ${substring(3 until 7)} ${takeLast(4)}"

fun String.toHidePhone(hideStr: String = "****"): String = "${take(3)}$hideStr${takeLast(4)}"

/**
 * Builds a mask one character shorter than the string and keeps only the last character, so "张三丰"
 * gives "**丰". A one-character input still gets one mask character, giving "*X".
 */
fun String.toHideName(hideChar: String = "*"): String{
    var result = hideChar
    while (result.length < length - 1){
        result += hideChar
    }
    result += takeLast(1)
    return result
}

fun String.toHideMemberAccount(hideStr: String = "****"): String = "${take(3)}$hideStr${takeLast(3)}"

/**
 * Keeps the first and last characters and masks everything between them.
 */
fun String.toHideCertNo(hideChar: String = "*"): String{
    var result = take(1)
    while (result.length < length - 1){
        result += hideChar
    }
    result += takeLast(1)
    return result
}

/**
 * "6222020012345678" keeps "6222" and "5678" with 8 stars between them. With separate, a space is
 * inserted before every fourth index, giving "6222 **** **** 5678".
 */
fun String.toHideCardNumber(hideChar: String = "*", separate: Boolean = true): String{
    var result = take(4)
    while (result.length < length - 4){
        result += hideChar
    }
    result += takeLast(4)
    return if (separate) {
        var separateResult = ""
        for (index in 0 until result.length){
            if (index != 0 && index % 4 == 0){
                separateResult += " "
            }
            separateResult += result[index]
        }
        separateResult
    } else {
        result
    }
}

fun String.toMd5(): String {
    try {
        val dataToHash = this.toByteArray(charset("utf-8"))
        return hashData(dataToHash)
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
    }
    // Reached only when UTF-8 or MD5 is unavailable, so callers see "-1" instead of a hash.
    return "-1"
}

fun String.toBase64(): String {
    return try {
        val base64 = Base64()
        String(base64.encode(toByteArray(charset("utf-8"))), charset("utf-8"))
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.fromBase64(): String {
    try {
        val base64 = Base64()
        return String(base64.decode(this.toByteArray(charset("utf-8"))), charset("utf-8"))
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

/**
 * 检测 是否是合法的Base64字符串
 */
fun String.isBase64(): Boolean {
    // The final group is mandatory, so the empty string fails and the length must be a multiple of
    // 4 with at most two trailing "=".
    val base64Pattern =
        "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$"
    return Pattern.matches(base64Pattern, this)
}

/**
 * 检测是否存在乱码
 */
fun String.isMessyCode(): Boolean{
    val p = Pattern.compile("\\s*|t*|r*|n*")
    val m = p.matcher(this)
    val afterReplacing = m.replaceAll("")
    val afterReplacingPunctuation = afterReplacing.replace("\\p{P}".toRegex(), "")
    var character = 0
    var i = 0
    var j = afterReplacingPunctuation.length - 1
    var done = false
    // Trims from both ends: i skips leading characters at or below ' ', then j retreats past
    // trailing ones, leaving the index range i..j.
    while (!done && i <= j) {
        val temp = if (character == 0) i else j
        val tempCmp = afterReplacingPunctuation[temp] <= ' '
        if (character == 0) {
            if (!tempCmp) {
                character = 1
            } else {
                i++
            }
        } else {
            if (!tempCmp){
                done = true
            } else {
                j--
            }
        }
    }

    val otherText = afterReplacingPunctuation.subSequence(i, j + 1).toString()
    val numberOfChars = otherText.length.toFloat()
    var messyCodeCount = 0f
    val bytes = otherText.toCharArray()
    // Counts characters that are neither letters, digits nor in the isChinese blocks. For an empty
    // remainder, 0f/0f is NaN, and the comparison below is false.
    for (aByte in bytes) {
        if (!aByte.isLetterOrDigit() && !aByte.isChinese()){
            messyCodeCount++
        }
    }
    // For example, 4 such characters out of 10 gives 0.4, which is not flagged, while 5 out of 10
    // is.
    return  messyCodeCount / numberOfChars > 0.4
}


@Throws(NoSuchAlgorithmException::class)
private fun hashData(dataToHash: ByteArray): String {
    val md = MessageDigest.getInstance("MD5")
    // The hex table is uppercase, so lowercasing gives the usual lowercase 32-character MD5
    // string.
    return hexStringFromBytes(calculateHash(dataToHash, md)).toLowerCase(Locale.getDefault())
}

private fun calculateHash(dataToHash: ByteArray, hashAlgorithm: MessageDigest): ByteArray {
    hashAlgorithm.update(dataToHash, 0, dataToHash.size)
    return hashAlgorithm.digest()
}

fun String.checkEmailAddress(): Boolean{
    val regexStr = "^[a-z0-9A-Z]+[- |a-z0-9A-Z._]+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-z]{2,}$"
    return Pattern.compile(regexStr).matcher(this).matches()
}

fun String.checkPhone(): Boolean{
    // Exactly 11 digits, starting with 1 followed by 3–9.
    val mobilePattern = "^1[3456789]\\d{9}$"
    return Pattern.compile(mobilePattern).matcher(this).matches()
}

fun String.checkLoginPassword(): Boolean{
    // The lookaheads reject strings made only of digits, only of letters or only of other symbols,
    // so "abcdef" fails and "abc123" passes.
    val judgePassword = "(?!^[0-9]+$)(?!^[A-Za-z]+$)(?!^[^A-Za-z0-9]+$)^.{6,16}$"
    return Pattern.compile(judgePassword).matcher(this).matches()
}

fun String.checkPayPassword(): Boolean{
    return Pattern.compile("^\\d{6}$").matcher(this).matches()
}

fun String.checkCertificateID(): Boolean{
    return Pattern.compile("(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)").matcher(this).matches() // 18 || 17
}

private fun hexStringFromBytes(b: ByteArray): String {
    /**
     * 0-9 A-F 对应由小到大16进制
     */
    val hexByteArray = charArrayOf(
        '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'
    )
    var hex = ""
    var msb: Int
    var lsb: Int
    var i: Int
    // 逐字节转为16进制
    i = 0
    while (i < b.size) {
        // Masking with 0xff turns a signed byte such as -1 into 255, giving msb 15 and lsb 15,
        // which is "FF".
        msb = (b[i].toInt() and 0x000000ff) / 16
        lsb = (b[i].toInt() and 0x000000ff) % 16
        hex += hexByteArray[msb].toString() + hexByteArray[lsb]
        i++
    }
    return hex
}

/**
 * 是否是中文字符（汉字或中文标点、全角符号）
 */
fun Char.isChinese(): Boolean = when (Character.UnicodeBlock.of(this)) {
    // The half/fullwidth forms and general punctuation blocks also count as Chinese here.
    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
    Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
    Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
    Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS,
    Character.UnicodeBlock.GENERAL_PUNCTUATION -> true
    else -> false
}
