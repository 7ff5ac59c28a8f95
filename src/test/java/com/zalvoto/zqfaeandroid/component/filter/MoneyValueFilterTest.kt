/*
 * Tests MoneyValueFilter as an InputFilter. The text it returns replaces what was typed, and an
 * empty result rejects the input; the type helper appends that result to the field's text.
 */
package com.zalvoto.zqfaeandroid.component.filter

import android.text.SpannedString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoneyValueFilterTest {

    /** The field's text after typing (or pasting) input at the end of text. */
    private fun type(text: String, input: String, digits: Int = 2): String =
        text + MoneyValueFilter(digits).filter(input, 0, input.length, SpannedString(text), text.length, text.length)

    @Test
    fun onlyDigitsAndOnePointGoIn() {
        // The letter is turned away, so the field keeps "12".
        assertEquals("12", type("12", "a"))
        assertEquals("1.5", type("1.5", "."))
    }

    @Test
    fun leadingPointBecomesZeroPoint() {
        assertEquals("0.", type("", "."))
    }

    @Test
    fun decimalsAreLimitedToTheGivenDigits() {
        assertEquals("1.23", type("1.23", "4"))
        assertEquals("1.234", type("1.23", "4", digits = 3))
        // A paste with more decimals than allowed is rejected whole, not cut down to the allowed
        // digits.
        assertEquals("", type("", "1.234"))
        assertEquals("1.23", type("", "1.23"))
        // Typing over both selected decimals of 1.23 replaces them.
        assertEquals("5", MoneyValueFilter().filter("5", 0, 1, SpannedString("1.23"), 2, 4).toString())
    }

    @Test
    fun deletingIsAlwaysAllowed() {
        // An empty source over 3..4 of "1.23" is the deletion of "3", and the empty answer lets it
        // through.
        assertEquals("", MoneyValueFilter().filter("", 0, 0, SpannedString("1.23"), 3, 4).toString())
    }
}
