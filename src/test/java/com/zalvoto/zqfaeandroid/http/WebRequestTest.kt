/*
 * Runs WebRequest calls against the stub server kept by the AppServer rule and records what each
 * callback receives in fields. post() sends one request, then waitFor blocks until onAfter has
 * run, so each assertion sees the final callbacks. Tests change the server's state first, for
 * example disabling every welcome page or taking the main server down, to steer which callback
 * fires.
 */
package com.zalvoto.zqfaeandroid.http

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvoto.zqfaeandroid.AppServer
import com.zalvoto.zqfaeandroid.stubserver.Fail
import com.zalvoto.zqfaeandroid.util.extension.stringValue
import com.zalvoto.zqfaeandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebRequestTest {
    @get:Rule
    val app = AppServer()

    private var data: JsonArray? = null
    private var error: Pair<Int, String>? = null
    private var netError: Exception? = null
    private var after = false

    private fun post(autoRetryStandby: Boolean = false) {
        // A fragment manager from a real activity is passed only when the standby retry is asked
        // for; otherwise loadingFm is null.
        val fm = if (autoRetryStandby) Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager else null
        WebRequest.post("{}", "li/getFirstWelcomePage", loadingFm = fm, autoRetryStandby = autoRetryStandby,
                onSuccess = { data = it }, onError = { code, msg -> error = code to msg },
                onNetError = { netError = it }, onAfter = { after = true })
        // Waiting on after alone is enough, as the tests expect the other callbacks to have run by
        // then.
        waitFor { after }
    }

    @Test
    fun successHandsOnTheDataArray() {
        post()
        assertEquals(app.server.state().activeWelcomePage().imageUrl, data!![0].asJsonObject.stringValue("imageUrl"))
        assertNull(error)
    }

    @Test
    fun serverErrorCodeComesWithItsMessage() {
        app.server.state().welcomePages.forEach { it.enabled = false }
        post()
        // With every welcome page disabled the server answers with code 1 and its message, and
        // onSuccess is not called.
        assertEquals(1 to "暂无欢迎页", error)
        assertNull(data)
    }

    @Test
    fun networkFailureIsReportedWithoutStandbyRetry() {
        app.server.mainDown(true)
        post()
        assertNull(data)
        assertEquals(true, netError != null)
    }

    @Test
    fun networkFailureGoesToTheStandbyServerWhenAsked() {
        app.server.mainDown(true)
        post(autoRetryStandby = true)
        // The standby answer carries one page, and no network error reaches the caller.
        assertEquals(1, data!!.size())
        assertNull(netError)
    }

    @Test
    fun hsGetSucceedsOnlyOnItsSuccessCodes() {
        // The handler echoes the asked-for code when it starts with 0000 and otherwise throws
        // Fail, which the server turns into that code and message.
        app.server.registry().hs("Echo") { req ->
            val want = req.str("want")
            if (want.startsWith("0000")) JsonObject().apply { addProperty("code", want); addProperty("value", "ok") }
            else throw Fail(want, "拒绝")
        }
        // Both 0000 and 00000000 count as success; 1001 comes back through onError with the
        // handler's code and message.
        for (code in listOf("0000", "00000000", "1001")) {
            // Fresh variables each round keep one call's result out of the next check.
            var success: JsonObject? = null
            var failure: Pair<String, String>? = null
            var done = false
            WebRequest.hsGet(mapOf("channel" to "Echo", "want" to code), onSuccess = { success = it },
                    onError = { c, msg -> failure = c to msg }, onAfter = { done = true })
            waitFor { done }
            if (code == "1001") assertEquals("1001" to "拒绝", failure) else assertEquals("ok", success!!.stringValue("value"))
        }
    }
}
