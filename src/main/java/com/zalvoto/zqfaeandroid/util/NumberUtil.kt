/*
 * Formats numbers as decimal text with a fixed count of fraction digits, truncated or rounded half
 * up, with optional comma grouping. Each numeric overload passes its toString to the String
 * format. That method validates the characters, splits at the point, rounds, strips leading zeros,
 * carries into the integer part, and then adds grouping and the sign. Bad input gives an empty
 * string, not an exception.
 */
package com.zalvoto.zqfaeandroid.util

import java.math.BigInteger

class NumberUtil {
    companion object {
        fun formatRate(number: Int): String {
            return formatRate(number.toString())
        }

        fun formatRate(number: Float): String {
            return formatRate(number.toString())
        }

        fun formatRate(number: Double): String {
            return formatRate(number.toString())
        }

        /**
         * Rates get one fraction digit, rounded half up, with no grouping: 5 becomes "5.0" and
         * "12.35" becomes "12.4".
         */
        fun formatRate(number: String): String {
            return format(number, 1, RoundingType.HALF_UP, false, false)
        }

        fun format(
            number: Int,
            decimalCount: Int = 2,
            roundingType: RoundingType = RoundingType.TRUNCATE,
            useGroup: Boolean = true,
            useGroupForDecimal: Boolean = false
        ): String {
            return format(number.toString(), decimalCount, roundingType, useGroup, useGroupForDecimal)
        }

        fun format(
            number: Float,
            decimalCount: Int = 2,
            roundingType: RoundingType = RoundingType.TRUNCATE,
            useGroup: Boolean = true,
            useGroupForDecimal: Boolean = false
        ): String {
            return format(number.toString(), decimalCount, roundingType, useGroup, useGroupForDecimal)
        }

        fun format(
            number: Double,
            decimalCount: Int = 2,
            roundingType: RoundingType = RoundingType.TRUNCATE,
            useGroup: Boolean = true,
            useGroupForDecimal: Boolean = false
        ): String {
            return format(number.toString(), decimalCount, roundingType, useGroup, useGroupForDecimal)
        }

        /**
         * Empty input, a negative decimalCount, or text that fails the checks below returns "";
         * with the defaults, "1234567.891" becomes "1,234,567.89".
         */
        fun format(
            number: String,
            decimalCount: Int = 2,
            roundingType: RoundingType = RoundingType.TRUNCATE,
            useGroup: Boolean = true,
            useGroupForDecimal: Boolean = false
        ): String {
            if (number.isEmpty() || decimalCount < 0) {
                return ""
            }

            // 检查数字合法性
            var isMinus = false // 是否为负数
            var isOnlyInteger = false // 是否含有小数点
            // Accepts only digits, one '.' that is neither first nor last, and one '-' at index 0,
            // so "5.", ".5", "1.2.3" and "1-2" give "".
            number.forEachIndexed { index, c ->
                if (c !in '0'..'9' && c != '.' && c != '-') {
                    return ""
                } else if (c == '.'){
                    if (isOnlyInteger) {
                        return ""
                    } else if (index != 0 && index != number.length - 1) {
                        isOnlyInteger = true
                    } else {
                        return ""
                    }
                } else if (c == '-') {
                    if (isMinus) {
                        return ""
                    } else if (index == 0) {
                        isMinus = true
                    } else {
                        return ""
                    }
                }
            }

            val split = number.split(".")
            var integerPart = split.getOrElse(0) { "" }
            var decimalPart = split.getOrElse(1) { "" }
            var isOverflowed = false

            // 校验正负
            if (isMinus) {
                // The sign is removed so the later steps see digits only; the final when puts it
                // back.
                integerPart = integerPart.drop(1)
            }

            // 舍入
            when (roundingType) {
                RoundingType.TRUNCATE -> {
                    // Zero-pads and then cuts without rounding: "1.5" with two digits becomes
                    // "50".
                    while (decimalCount > decimalPart.length) {
                        decimalPart += "0"
                    }
                    decimalPart = decimalPart.take(decimalCount)
                }

                RoundingType.HALF_UP -> {
                    // Keeps one digit past the cut as the rounding digit; "2.5" with zero digits
                    // keeps just "5".
                    while (decimalCount >= decimalPart.length) {
                        decimalPart += "0"
                    }
                    decimalPart = decimalPart.take(decimalCount + 1)
                    if ((decimalPart.takeLast(1).toIntOrNull() ?: 0) < 5) {
                        decimalPart = decimalPart.dropLast(1)
                    } else {
                        // Adds one to the kept digits as an integer and re-pads them, so "0.095"
                        // turns "09" into "10"; empty kept digits count as 0.
                        val keptPart = decimalPart.dropLast(1)
                        // 进位后补回小数部分的前导0
                        decimalPart = ((keptPart.toIntOrNull() ?: 0) + 1).toString()
                            .padStart(keptPart.length, '0')
                        // A longer result means the fraction carried, as in "99" + 1 = "100". The
                        // first character is dropped and the integer part gains one, so "1.995"
                        // becomes "2.00" and "2.5" with zero digits becomes "3".
                        if (keptPart.length != decimalPart.length) {
                            decimalPart = decimalPart.drop(1)
                            isOverflowed = true
                        }
                    }
                }
                else -> {
                    return ""
                }
            }

            // 去掉最前面的0
            for (i in 0 until integerPart.length) {
                if (integerPart[i] != '0') {
                    integerPart = integerPart.substring(i)
                    break
                } else if (i == integerPart.length - 1) {
                    integerPart = ""
                }
            }

            if (integerPart.isEmpty()) {
                integerPart = "0"
            }

            // 处理溢出
            if (isOverflowed) {
                // BigInteger lets the carry work on integer parts of any length, so "999" becomes
                // "1000".
                integerPart = (integerPart.toBigIntegerOrNull() ?: BigInteger.ZERO).inc().toString()
            }

            if (useGroup) {
                var grouped = ""
                var commaCount = 0
                // Walks from the right and prepends a comma after every third digit unless it was
                // the leftmost; commaCount keeps commas out of the digit count. "1234567" becomes
                // "1,234,567".
                integerPart.reversed().forEachIndexed { index, c ->
                    grouped = c + grouped
                    if ((grouped.length - commaCount) % 3 == 0 && index < integerPart.length - 1) {
                        grouped = ",$grouped"
                        commaCount++
                    }
                }
                integerPart = grouped
            }
            if (useGroupForDecimal) {
                var grouped = ""
                var commaCount = 0
                // Groups the fraction from the left instead: "123456" becomes "123,456".
                decimalPart.forEachIndexed { index, c ->
                    grouped += c
                    if ((grouped.length - commaCount) % 3 == 0 && index < decimalPart.length - 1) {
                        grouped += ","
                        commaCount++
                    }
                }
                decimalPart = grouped
            }

            // The point appears only when decimalCount is above zero.
            return when {
                decimalCount > 0 && isMinus -> {
                    "-$integerPart.$decimalPart"
                }

                decimalCount > 0 -> {
                    "$integerPart.$decimalPart"
                }

                isMinus -> {
                    "-$integerPart"
                }

                else -> integerPart
            }
        }
    }
}
