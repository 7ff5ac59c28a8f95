/*
 * Pins down the string extensions used for input checks and display. They validate phone numbers,
 * ID numbers, login and pay passwords and e-mail addresses. They mask phone numbers, names, ID
 * numbers, member accounts and card numbers, hash to MD5 as lowercase hex and detect garbled text.
 * Each test pairs accepted examples with rejections that each break one rule.
 */
package com.zalvoto.zqfaeandroid.util

import com.zalvoto.zqfaeandroid.util.extension.checkCertificateID
import com.zalvoto.zqfaeandroid.util.extension.checkEmailAddress
import com.zalvoto.zqfaeandroid.util.extension.checkLoginPassword
import com.zalvoto.zqfaeandroid.util.extension.checkPayPassword
import com.zalvoto.zqfaeandroid.util.extension.checkPhone
import com.zalvoto.zqfaeandroid.util.extension.isMessyCode
import com.zalvoto.zqfaeandroid.util.extension.toHideCardNumber
import com.zalvoto.zqfaeandroid.util.extension.toHideCertNo
import com.zalvoto.zqfaeandroid.util.extension.toHideMemberAccount
import com.zalvoto.zqfaeandroid.util.extension.toHideName
import com.zalvoto.zqfaeandroid.util.extension.toHidePhone
import com.zalvoto.zqfaeandroid.util.extension.toMd5
import com.zalvoto.zqfaeandroid.util.extension.toPhoneFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringRulesTest {

    @Test
    fun phoneNeedsElevenDigitsStartingWithOneAndThreeToNine() {
        assertTrue("13812345678".checkPhone())
        // The second digit, 2, falls outside 3 to 9; the next line has only ten digits.
        assertFalse("12812345678".checkPhone())
        assertFalse("1381234567".checkPhone())
    }

    @Test
    fun certificateIdIsEighteenDigitsOrSeventeenAndX() {
        assertTrue("110101199001011234".checkCertificateID())
        // A lowercase x is accepted as the final character, but any other letter is not.
        assertTrue("11010119900101123x".checkCertificateID())
        assertFalse("11010119900101123Y".checkCertificateID())
        assertFalse("11010119900101123".checkCertificateID())
    }

    @Test
    fun loginPasswordMixesKindsWithinSixToSixteen() {
        assertTrue("abc123".checkLoginPassword())
        // Letters with an underscore pass, so the second kind need not be a digit, while any
        // single kind on its own fails.
        assertTrue("abc_def".checkLoginPassword())
        assertFalse("123456".checkLoginPassword())
        assertFalse("abcdef".checkLoginPassword())
        assertFalse("!@#$%&".checkLoginPassword())
        // Four and seventeen characters both fall outside six to sixteen.
        assertFalse("ab12".checkLoginPassword())
        assertFalse("abc123abc123abc12".checkLoginPassword())
    }

    @Test
    fun payPasswordIsSixDigits() {
        assertTrue("123456".checkPayPassword())
        assertFalse("12345".checkPayPassword())
        assertFalse("12345a".checkPayPassword())
    }

    @Test
    fun emailNeedsAtAndDomainWithLetterTld() {
        assertTrue("li.ming@mail.example.com".checkEmailAddress())
        assertFalse("li.mingmail.example.com".checkEmailAddress())
        // A top-level domain of a single letter is rejected.
        assertFalse("li@example.c".checkEmailAddress())
    }

    @Test
    fun maskingKeepsTheEnds() {
        assertEquals("138****5678", "13812345678".toHidePhone())
        assertEquals("138 1234 5678", "13812345678".toPhoneFormat())
        // For a three-character name, the first two characters become stars.
        assertEquals("**丰", "张三丰".toHideName())
        // Only the first and last characters stay, with one star for each of the 16 hidden digits.
        assertEquals("1****************4", "110101199001011234".toHideCertNo())
        // Three characters stay at each end, and the seven hidden middle digits become a fixed
        // four stars.
        assertEquals("900****123", "9001234567123".toHideMemberAccount())
        // The first and last four digits stay. With separation, the middle becomes two starred
        // groups; without it, each of the 8 hidden digits becomes one star.
        assertEquals("6222 **** **** 1234", "6222021234561234".toHideCardNumber())
        assertEquals("6222********1234", "6222021234561234".toHideCardNumber(separate = false))
    }

    @Test
    fun md5IsLowercaseHex() {
        // The hash is given as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".toMd5())
    }

    @Test
    fun messyCodeCountsWhatIsNeitherLetterDigitNorChinese() {
        assertFalse("中文文本abc".isMessyCode())
        // Three currency signs out of five characters are enough to count as garbled; the exact
        // share needed is not pinned here.
        assertTrue("ab\u00A4\u00A4\u00A4".isMessyCode())
    }
}
