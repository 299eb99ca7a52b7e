package com.vallelix

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The app's API for tests: serves what [routes] holds for "METHOD /path" (status, body) and points the app at it. */
class TestServer {
    val server = MockWebServer()
    val routes = mutableMapOf<String, Pair<Int, String>>()
    val requests = mutableListOf<String>()

    fun start() = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                synchronized(requests) { requests += "${request.method} ${url.encodedPath}?${url.query.orEmpty()} ${request.body.readUtf8()}" }
                val (code, body) = routes["${request.method} ${url.encodedPath}"] ?: (404 to "")
                // Code 0 drops the connection, as an unreachable server would.
                return if (code == 0) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start()
        System.setProperty("vallelix.api", server.url("/").toString())
    }

    fun requested(prefix: String) = synchronized(requests) { requests.any { it.startsWith(prefix) } }

    companion object {
        fun network(eid: String) =
            """{"eid":"$eid","name":"Net $eid","passwordRequired":false,"permissions":["access_network_users","post_message"]}"""

        /** Runs the main looper until [condition] holds, for work that other threads hand back to it. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(20)
            }
            assertTrue("condition not met in time", condition())
        }
    }
}
