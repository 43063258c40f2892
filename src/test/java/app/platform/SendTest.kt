/*
 * Tests the upload path: a loopback HttpServer decompresses and records each gzip request body and
 * its X-Goog-Api-Key header, then answers by path, and each test checks the fields of the reply
 * that PlatformChannelHandler.send returns. A numeric path becomes the status code, "/gzip" and
 * "/plain" answer a wait time in two encodings, and any other path answers 200 with an empty body.
 * JUnit builds a new instance for each test, so each test starts and stops its own server.
 */
package app.platform

import backend.CctBackend
import backend.SendRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protocol.BatchRequest

// The upload server is a loopback HttpServer; each path answers one way.
@RunWith(RobolectricTestRunner::class)
class SendTest {
    /**
     * Port 0 lets the system pick a free port; send reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Overwritten by every request, so it only holds the body of the latest send.
     */
    private var received = ""
    private var apiKey: String? = null
    private val sender = PlatformChannelHandler(7, CctBackend(5_000))

    init {
        server.createContext("/") { exchange ->
            received = GZIPInputStream(exchange.requestBody).reader().readText()
            apiKey = exchange.requestHeaders.getFirst("X-Goog-Api-Key")
            val path = exchange.requestURI.path
            // "/503" drops the slash and parses to 503, while "/gzip" does not parse and falls
            // back to 200.
            val status = path.drop(1).toIntOrNull() ?: 200
            if (status in 300..399) exchange.responseHeaders.add("Location", "http://127.0.0.1/moved")
            if (path == "/gzip") exchange.responseHeaders.add("Content-Encoding", "gzip")
            // A length of 0 makes the server stream the body chunked, which lets it write an empty
            // body or a gzip body of unknown length.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { out ->
                when (path) {
                    "/gzip" -> GZIPOutputStream(out).use { it.write("""{"nextRequestWaitMillis": 42}""".toByteArray()) }
                    "/plain" -> out.write("""{"nextRequestWaitMillis": "17"}""".toByteArray())
                }
            }
        }
        // Started in init so it is listening before any test sends.
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The default body carries a "skip" entry whose value is null; the first test expects it to be
     * left out of the JSON.
     */
    private fun send(path: String, body: BatchRequest = BatchRequest(listOf(mapOf("source" to "chat", "skip" to null))), key: String? = null) =
        sender.send(SendRequest(URL("http://127.0.0.1:${server.address.port}$path"), key, body))

    @Test
    fun okRepliesGiveTheWaitAndTheBodyArrivesAsJson() {
        assertEquals(42L, send("/gzip", key = "k1").waitMillis)
        assertEquals("""{"logRequest":[{"source":"chat"}]}""", received)
        assertEquals("k1", apiKey)
        // The plain reply holds the wait as the string "17", so the wait is expected to parse from
        // a string as well as from a number.
        assertEquals(17L, send("/plain").waitMillis)
        assertEquals(null, apiKey)
    }

    @Test
    fun redirectsGiveTheLocationAndOtherCodesTheirCode() {
        for (code in listOf(301, 302, 307)) {
            assertEquals(URL("http://127.0.0.1/moved"), send("/$code").redirectUrl)
        }
        assertEquals(503, send("/503").code)
    }

    @Test
    fun refusedConnectionGives500AndUnencodableBodyGives400() {
        // The socket binds a free port and closes at once, so a connection to that port is
        // expected to be refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(500, sender.send(SendRequest(URL("http://127.0.0.1:$closedPort/"), null, BatchRequest(emptyList()))).code)
        assertEquals(400, send("/gzip", BatchRequest(listOf(mapOf("x" to Any())))).code)
    }
}
