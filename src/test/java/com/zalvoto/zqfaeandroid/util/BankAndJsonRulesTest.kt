/*
 * Checks two sets of reading rules: a card number's leading digits pick its bank's name, and the
 * JSON readers give a fallback instead of failing when a value is missing, null or of the wrong
 * type.
 */
package com.zalvoto.zqfaeandroid.util

import com.zalvoto.zqfaeandroid.model.BankCardInfo
import com.zalvoto.zqfaeandroid.util.extension.boolean_
import com.zalvoto.zqfaeandroid.util.extension.int_
import com.zalvoto.zqfaeandroid.util.extension.intValue
import com.zalvoto.zqfaeandroid.util.extension.jsonArrayValue
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.util.extension.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BankAndJsonRulesTest {

    @Test
    fun cardNumberNamesItsBankFromTheLeadingDigits() {
        assertEquals("中国工商银行", BankCardInfo("6222021234561234", "", "", "", false).bankInfo.bankName)
        assertEquals("招商银行", BankCardInfo("6225881234567890", "", "", "", false).bankInfo.bankName)
        // Leading digits that match no known bank give the generic name.
        assertEquals("银行", BankCardInfo("1234561234567890", "", "", "", false).bankInfo.bankName)
    }

    @Test
    fun jsonReadersFallBackOnMissingNullOrWrongValues() {
        // Single quotes are accepted, so the parser is lenient.
        val json = "{'n':'7','bad':'abc','nil':null,'yes':true,'obj':{}}".toJsonObject()
        // The string '7' reads as the number 7, while 'abc' falls back to 0; null and missing keys
        // give null from int_.
        assertEquals(7, json.intValue("n"))
        assertEquals(0, json.intValue("bad"))
        assertNull(json.int_("nil"))
        assertNull(json.int_("missing"))
        assertEquals(true, json.boolean_("yes"))
        assertEquals("", json.stringValue("obj"))
        assertTrue(json.jsonArrayValue("obj").size() == 0)
        assertTrue("not json".toJsonObject().size() == 0)
    }
}
