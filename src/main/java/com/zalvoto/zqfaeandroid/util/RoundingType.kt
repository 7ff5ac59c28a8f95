/*
 * Selects how NumberUtil.format cuts extra fraction digits.
 */
package com.zalvoto.zqfaeandroid.util

enum class RoundingType {
    /**
     * 直接去掉需要限制位数后的数字
     */
    TRUNCATE,

    /**
     * 四舍五入
     */
    HALF_UP
}
