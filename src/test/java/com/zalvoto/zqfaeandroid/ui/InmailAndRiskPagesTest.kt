/*
 * Checks that AppApplication.is478AllA is true when answers 4, 7 and 8 of a comma-separated
 * number-letter-score string are all A, including a lowercase a, and false when answer 7 is B or
 * the string is empty.
 */
package com.zalvoto.zqfaeandroid.ui

import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.application.AppApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InmailAndRiskPagesTest {
    @get:Rule
    val app = AppServer()

    @Test
    fun answersFourSevenAndEightAllAAreCaught() {
        val app = AppApplication.instance
        assertTrue(app.is478AllA("1-B-0,2-B-0,3-B-0,4-A-1,5-B-0,6-B-0,7-a-1,8-A-1"))
        assertFalse(app.is478AllA("1-B-0,2-B-0,3-B-0,4-A-1,5-B-0,6-B-0,7-B-1,8-A-1"))
        assertFalse(app.is478AllA(""))
    }
}
