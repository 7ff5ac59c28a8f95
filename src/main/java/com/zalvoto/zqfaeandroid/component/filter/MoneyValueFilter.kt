/*
 * Filters text typed into a money field. DigitsKeyListener(false, true) first limits input to
 * unsigned digits and a decimal point. This code then caps the fraction at `digits` places, turns
 * a leading "." into "0." and rejects anything typed after a lone ".". Returning "" rejects the
 * edit, while returning the slice accepts it.
 */
package com.zalvoto.zqfaeandroid.component.filter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.DigitsKeyListener

class MoneyValueFilter(val digits: Int = 2) : DigitsKeyListener(false, true) {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // 先交给 DigitsKeyListener 过滤，若有结果则改用过滤后的字符
        val sep = super.filter(source, start, end, dest, dstart, dend)
        // When the parent changed the input, its result is used whole, from 0 to its length.
        val src = sep ?: source
        val st = if (sep != null) 0 else start
        val nd = if (sep != null) sep.length else end
        val newInputLength = nd - st
        // An empty insertion, such as a deletion, passes through unchanged.
        if (newInputLength == 0) { //没改变
            return src!!
        }
        //第一个位置输入"."时补成"0."
        if (src.toString().compareTo(".") == 0 && dstart == 0) {
            return "0."
        }
        //原内容只有"."时不接受除"."以外的输入
        if (src.toString().compareTo(".") != 0 && dest.toString().compareTo(".") == 0) {
            return ""
        }
        val destLength = dest?.length ?: 0
        //查找小数点
        var dotIndex = -1
        // Only the text before the insertion point is searched, so a dot after the cursor is not
        // found here.
        for (i in 0 until dstart) {
            val c = dest?.get(i)
            if (c == '.') {
                dotIndex = i
                break
            }
        }
        if (dotIndex >= 0) {
            //已有小数点，限制小数位数
            if (destLength - (dend - dstart) - (dotIndex + 1) + newInputLength > digits) {
                return ""
            }
        } else {
            for (i in st until nd) {
                val c = src?.get(i)
                if (c == '.') {
                    //别忘了加上已存在字符串的长度
                    //destLength 原来字符的长度
                    //dend 原来字符结束的地方
                    //(nd-(i+1))输入中小数点后的位数
                    if (destLength - dend + (nd - (i + 1)) > digits) {
                        return ""
                    }
                    break
                }
            }
        }
        // 正常返回输入字符串
        return SpannableStringBuilder(src, st, nd)
    }

}
