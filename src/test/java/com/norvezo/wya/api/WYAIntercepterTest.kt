/*
 * Checks that WYAIntercepter adds the auth token header only after PrefKeys.TOKEN is set, and that
 * it sends a JSON content type. Each request goes through an OkHttpClient whose only interceptor
 * is WYAIntercepter, to a local JDK HttpServer. The server's handler records each request's token
 * and Content-Type headers in seen, in arrival order.
 */
package com.norvezo.wya.api

import android.app.Application
import com.norvezo.wya.utils.PrefKeys
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WYAIntercepterTest {

    private val seen = ArrayList<Map<String, String?>>()
    /**
     * Port 0 lets the system pick a free port. The handler answers 200 with length -1, meaning no
     * body, so execute() returns at once.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen.add(mapOf("token" to exchange.requestHeaders.getFirst(APIConstant.X_AUTH_TOKEN),
                "type" to exchange.requestHeaders.getFirst("Content-Type")))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        // PrefKeys.TOKEN is a global, so it is emptied here to keep this test's token out of later
        // tests.
        PrefKeys.TOKEN = ""
    }

    private fun call() {
        val client = OkHttpClient.Builder().addInterceptor(WYAIntercepter(null)).build()
        client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/api/v2/user/getProfile").build())
            .execute().close()
    }

    @Test
    fun sendsTheTokenOnlyWhenOneIsSet() {
        PrefKeys.TOKEN = ""
        call()
        PrefKeys.TOKEN = "token-1"
        call()

        // The first call ran with an empty token and carried no header. The second call ran with
        // token-1 set.
        assertNull(seen[0]["token"])
        assertEquals("token-1", seen[1]["token"])
        assertEquals("application/json", seen[1]["type"])
    }
}
