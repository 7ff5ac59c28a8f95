/*
 * Pins down NumberUtil.format and formatRate, MathUtil's clamp and maximum, and the BigDecimal
 * division operator. By default, format keeps two decimals, cut rather than rounded, and groups
 * thousands. HALF_UP rounding carries into the integer part. Malformed text or a negative scale
 * gives an empty string. formatRate keeps one decimal and does not group thousands.
 */
package com.zalvoto.zqfaeandroid.util

import com.zalvoto.zqfaeandroid.util.extension.div
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigDecimal

class NumberRulesTest {

    @Test
    fun truncateKeepsDecimalsAndGroupsThousands() {
        // With the default settings, 1234567.899 is cut to .89, not rounded to .90.
        assertEquals("1,234,567.89", NumberUtil.format("1234567.899"))
        // Leading zeros are dropped and the missing second decimal is padded with a zero.
        assertEquals("12.50", NumberUtil.format("0012.5"))
        assertEquals("-1,000.00", NumberUtil.format(-1000))
    }

    @Test
    fun halfUpCarriesIntoTheIntegerPart() {
        // 1.995 becomes 2.00 because the carry runs through both decimals into the units.
        assertEquals("2.00", NumberUtil.format("1.995", 2, RoundingType.HALF_UP))
        assertEquals("1.99", NumberUtil.format("1.994", 2, RoundingType.HALF_UP))
        assertEquals("3", NumberUtil.format("2.5", 0, RoundingType.HALF_UP))
        assertEquals("1.0", NumberUtil.format("0.96", 1, RoundingType.HALF_UP))
        assertEquals("10,000,000,000", NumberUtil.format("9999999999.5", 0, RoundingType.HALF_UP))
    }

    @Test
    fun rateHasOneDecimalWithoutGrouping() {
        // 12.35 gives 12.4, so formatRate rounds rather than truncating; 1234 shows that it does
        // not group thousands.
        assertEquals("12.4", NumberUtil.formatRate("12.35"))
        assertEquals("1234.0", NumberUtil.formatRate(1234))
    }

    @Test
    fun decimalsCanBeGroupedFromTheLeft() {
        // With useGroupForDecimal, the six decimals are grouped in threes counting from the
        // decimal point.
        assertEquals("0.123,456", NumberUtil.format("0.123456", 6, useGroupForDecimal = true))
    }

    @Test
    fun malformedNumbersGiveEmpty() {
        assertEquals("", NumberUtil.format(""))
        assertEquals("", NumberUtil.format("1.2.3"))
        assertEquals("", NumberUtil.format("1-2"))
        // Text that starts with a bare decimal point counts as malformed.
        assertEquals("", NumberUtil.format(".5"))
        // A Double as small as 0.00001 also gives an empty string.
        assertEquals("", NumberUtil.format(0.00001))
        assertEquals("", NumberUtil.format("1", -1))
    }

    @Test
    fun limitValueClampsIntoRange() {
        assertEquals(3, MathUtil.limitValue(5, 0, 3))
        assertEquals(0.0, MathUtil.limitValue(-1.0, 0.0, 3.0), 0.0)
        assertEquals(2f, MathUtil.limitValue(2f, 0f, 3f))
        assertEquals(4.0, MathUtil.getMaxValue(doubleArrayOf(1.0, 4.0, 2.0))!!, 0.0)
        // An empty array gives null rather than throwing.
        assertNull(MathUtil.getMaxValue(floatArrayOf()))
    }

    @Test
    fun bigDecimalDivisionTruncatesAtSixteenPlaces() {
        // 2/3 is cut after 16 places (…666, not …667), and the negative result is cut toward zero
        // as well.
        assertEquals(BigDecimal("0.6666666666666666"), BigDecimal(2) / BigDecimal(3))
        assertEquals(BigDecimal("-0.6666666666666666"), BigDecimal(-2) / BigDecimal(3))
    }
}
