/*
 * Checks the app's preference store: saving, restoring and clearing the logged user, one-time
 * flags, and per-account lock settings. Every access goes through AppApplication.getInstance(), so
 * the tests use the same store as the app. Robolectric gives each test a fresh application, so the
 * first-run and reminder flags start unset in every test.
 */
package com.zalvoto.zqfaeandroid.preference

import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.application.AppApplication
import com.zalvoto.zqfaeandroid.model.AssetInfo
import com.zalvoto.zqfaeandroid.model.BankCardInfo
import com.zalvoto.zqfaeandroid.model.RiskAssessmentInfo
import com.zalvoto.zqfaeandroid.model.UserHsInfo
import com.zalvoto.zqfaeandroid.model.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferenceTest {

    private val preference get() = AppApplication.getInstance().preference

    /**
     * Builds a full user with nested card, risk and asset info; only the account, fund account,
     * card number, risk type and total assets are checked after a round trip.
     */
    private fun user(card: BankCardInfo?) = UserInfo("acc1", "13812345678", "pwd", 1, "张三", "110101199001011234",
            "0", "1", "1990-01-01", "贵阳", "a@b.cn", 0, 2, false, true, JsonObject(), true, 42L, "900123",
            "F001", 0, "", "", "", "", "", 0, null, 0, 0, "token",
            UserHsInfo(42L, 7L, "hs-token", card, RiskAssessmentInfo(30, "稳健型", "A,B"),
                    AssetInfo("100", "200", "100", "100", "0", "100", "5", "0", "5", "0", "3", "1", true)))

    @Test
    fun savedUserComesBackOnlyAfterTheLoginDate() {
        preference.saveLoggedUserInfo(user(BankCardInfo("6222021234561234", "ICBC", "DEBIT", "1", false)))
        // Saving alone does not make the user restorable; restore returns null until setLoginDate
        // has run.
        assertNull(preference.restoreLoggedUserInfo())

        preference.setLoginDate()
        val restored = preference.restoreLoggedUserInfo()!!
        assertEquals("acc1", restored.account)
        assertEquals("F001", restored.hsFundAccount)
        // Nested objects survive the round trip, down to the card number inside the user's nested
        // info.
        assertEquals("6222021234561234", restored.userHsInfo!!.bankCardInfo!!.cardNumber)
        assertEquals("稳健型", restored.userHsInfo!!.riskAssessmentInfo!!.riskType)
        assertEquals("200", restored.userHsInfo!!.assetInfo!!.totalAssets)

        preference.clearLoggedUserInfo()
        assertNull(preference.restoreLoggedUserInfo())
    }

    @Test
    fun noCardIsRestoredAsNoCard() {
        preference.saveLoggedUserInfo(user(null))
        preference.setLoginDate()
        // A null card comes back null rather than as an empty card.
        assertNull(preference.restoreLoggedUserInfo()!!.userHsInfo!!.bankCardInfo)
    }

    @Test
    fun firstRunAndRemindersAreRememberedOnce() {
        // The first call answers true and marks the run, so every later call answers false.
        assertTrue(preference.isFirstRun())
        assertFalse(preference.isFirstRun())
        assertTrue(preference.isCacheValid())

        assertTrue(preference.canRemindNewVersion())
        preference.refuseRemindNewVersion()
        assertFalse(preference.canRemindNewVersion())

        assertTrue(preference.canRemindConferCalendarLimits())
        preference.refuseConferCalendarLimits()
        assertFalse(preference.canRemindConferCalendarLimits())
    }

    @Test
    fun lockSettingsAreKeptPerAccount() {
        preference.setGesture("0124", "acc1")
        preference.setUseGesture(true, "acc1")
        assertEquals("0124", preference.getGesture("acc1"))
        // Settings are keyed by account: an account that never set a gesture reads an empty string
        // and false.
        assertEquals("", preference.getGesture("acc2"))
        assertFalse(preference.getUseGesture("acc2"))

        // Setting an empty gesture replaces the stored one.
        preference.setGesture("", "acc1")
        assertEquals("", preference.getGesture("acc1"))
    }
}
