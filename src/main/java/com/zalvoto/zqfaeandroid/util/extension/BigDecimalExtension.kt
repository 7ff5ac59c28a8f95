/*
 * Division on BigDecimal that keeps 16 fractional digits and cuts off the rest toward zero, so 1 /
 * 3 gives 0.3333333333333333.
 */
package com.zalvoto.zqfaeandroid.util.extension

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Desc：BigDecimal扩展类
 *
 */
infix operator fun BigDecimal.div(other: BigDecimal): BigDecimal = divide(other, 16, RoundingMode.DOWN)

infix fun BigDecimal.divAssign(other: BigDecimal) {
    divide(other, 16, RoundingMode.DOWN)
}
