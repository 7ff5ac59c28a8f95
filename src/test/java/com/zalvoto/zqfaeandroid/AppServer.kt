package com.zalvoto.zqfaeandroid

import android.os.Looper
import com.zalvoto.zqfaeandroid.stubserver.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server for a test and points the app's addresses at it.
 */
class AppServer : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(0).quiet(true)
        System.setProperty("zqfae.server", server.baseUrl())
    }

    override fun after() {
        System.clearProperty("zqfae.server")
        server.stop()
    }
}

/**
 * Runs the main looper until the condition holds; requests answer on other threads. Gives up
 * after a minute: it ends as soon as the condition holds, and a loaded machine can be slow.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
