package com.torvirel.bridge

import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.torvirel.bridge.data.api.TorvirelApiClient
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** A JWT whose payload holds exp, seconds from now (negative: already expired). */
fun jwt(expInSeconds: Long): String {
    val exp = System.currentTimeMillis() / 1000 + expInSeconds
    fun part(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return part("""{"alg":"HS256"}""") + "." + part("""{"sub":"u1","exp":$exp}""") + ".sig"
}

/** Runs the main looper until the condition holds: work that goes to Dispatchers.IO comes back there. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The API of a test on 127.0.0.1: answers each path with the given status and body, once [hold] opens, and records the requests. */
class TestApi(private val answers: Map<String, Pair<Int, String>>, private val hold: CountDownLatch = CountDownLatch(0)) : AutoCloseable {
    data class Request(val method: String, val path: String, val authorization: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += Request(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().decodeToString())
            hold.await()
            val (status, body) = answers[path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        TorvirelApiClient.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)
}
