/*
 * Exercises the Hiper HTTP client against a JDK HttpServer bound to loopback on a free port. Each
 * test instance creates its own server, and tearDown stops it after every test. One test reads
 * back the /echo reply to check what synchronous calls put on the wire. Another checks which async
 * callback fires for a success, an error status, a refused connection and a throw inside resolve.
 * The last checks that cancelling a streamed download stops the reading and that no callback runs
 * after it.
 */
package sh.fearless.hiper

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sh.fearless.hiper.utils.mix

class HiperTest {
    /**
     * Bytes counting up from 0 and wrapping at 127. Expected sizes come from its length, e.g. /big
     * sends 64 × 8192 = 524288 bytes.
     */
    private val chunk = ByteArray(8192) { it.toByte() }

    /**
     * /echo answers with what arrived; /big sends 64 chunks at once; /slow sends 1000 chunks, one
     * every 10 ms.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The cached pool gives each concurrent exchange its own thread, so a sleeping /slow
        // handler does not hold up other requests.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/echo") { e ->
            val headers = e.requestHeaders.entries.joinToString("\n") { "${it.key.lowercase()}: ${it.value.joinToString()}" }
            val body = "${e.requestMethod} ${e.requestURI}\n$headers\n\n".toByteArray() + e.requestBody.readBytes()
            // A length of -1 tells the JDK server there is no body, which is why the HEAD request
            // expects empty text.
            e.sendResponseHeaders(200, if (e.requestMethod == "HEAD") -1 else body.size.toLong())
            if (e.requestMethod != "HEAD") e.responseBody.write(body)
            e.close()
        }
        createContext("/big") { e ->
            e.sendResponseHeaders(200, 64L * chunk.size)
            repeat(64) { e.responseBody.write(chunk) }
            e.close()
        }
        createContext("/slow") { e ->
            e.sendResponseHeaders(200, 1000L * chunk.size)
            try {
                // Writes fail once the client drops the connection after a cancel; the catch lets
                // the handler still reach close.
                repeat(1000) { e.responseBody.write(chunk); e.responseBody.flush(); Thread.sleep(10) }
            } catch (_: Exception) {
            }
            e.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val hiper = Hiper.getInstance()

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun syncRequestsSendArgsHeadersCookiesAuthFormsAndFiles() {
        val get = hiper.get(
            "$url/echo?key=k", args = mix("q" to "a b"), headers = mix("X-Test" to "yes"),
            cookies = mix("a" to 1), username = "user", password = "pass", timeout = 5000
        )
        assertEquals(200, get.statusCode)
        assertTrue(get.headers.containsKey("content-length"))
        val text = get.text!!
        // Args are appended to the query already in the URL with &, and the space is form-encoded
        // as +.
        assertTrue(text, text.startsWith("GET /echo?key=k&q=a+b\n"))
        assertTrue(text, listOf("x-test: yes", "cookie: a=1", "authorization: Basic dXNlcjpwYXNz").all { it in text.lines() })

        val form = hiper.post("$url/echo", form = mix("name" to "x y")).text!!
        // The echoed body follows the blank line that ends the header block, so the encoded form
        // must end the text.
        assertTrue(form, "content-type: application/x-www-form-urlencoded" in form.lines() && form.endsWith("\n\nname=x+y"))

        val file = File.createTempFile("hiper", ".txt").apply { writeText("file body") }
        val multipart = hiper.post("$url/echo", form = mix("name" to "x"), files = listOf(file)).text!!
        assertTrue(multipart, "content-type: multipart/form-data; boundary=" in multipart)
        assertTrue(multipart, "name=\"name\"\r\n\r\nx\r\n" in multipart)
        assertTrue(multipart, "name=\"file\"; filename=\"${file.name}\"" in multipart && "\r\n\r\nfile body\r\n" in multipart)

        assertEquals("", hiper.head("$url/echo").text)
        assertEquals(64 * chunk.size, hiper.get("$url/big", isStream = true).stream!!.use { it.readBytes() }.size)
    }

    @Test
    fun queueResolvesRepliesRejectsErrorRepliesAndCatchesNoReplyAndWhatResolveThrows() {
        fun outcome(target: String, resolve: (Int) -> Unit): String {
            val done = CountDownLatch(1)
            var result = ""
            // Every branch sets result before counting down, so reading result after await sees
            // the branch that ran.
            hiper.async().get(target).resolve { resolve(it.statusCode); result = "resolved ${it.statusCode}"; done.countDown() }
                .reject { result = "rejected ${it.statusCode}"; done.countDown() }
                .catch { result = "caught ${it.javaClass.simpleName}"; done.countDown() }
                .execute()
            assertTrue(done.await(5, TimeUnit.SECONDS))
            return result
        }
        assertEquals("resolved 200", outcome("$url/echo") {})
        assertEquals("rejected 404", outcome("$url/nothing") {})
        // The throw happens inside resolve, after the 200 arrived, so catch rather than reject
        // must receive it.
        assertEquals("caught IllegalStateException", outcome("$url/echo") { throw IllegalStateException() })
        // Started then stopped at once, so nothing listens on that port and the call should fail
        // with ConnectException.
        val stopped = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { start(); stop(0) }
        assertEquals("caught ConnectException", outcome("http://127.0.0.1:${stopped.address.port}/") {})

        val caught = CountDownLatch(1)
        hiper.async().get("$url/echo").resolve { throw IllegalStateException() }.catch_ { caught.countDown() }.execute()
        assertTrue(caught.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun cancelStopsATransferAndNoCallbackRunsAfter() {
        val started = CountDownLatch(1)
        val ended = CountDownLatch(1)
        var read = 0
        var callbacksAfterCancel = 0
        val caller = hiper.async().get("$url/slow", isStream = true).resolve { res ->
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = res.stream!!.read(buffer)
                    if (n == -1) break
                    read += n
                    started.countDown()
                }
            } finally {
                ended.countDown()
            }
        }.reject { callbacksAfterCancel++ }.catch { callbacksAfterCancel++ }.execute()

        // Cancelling only after the first bytes arrive makes the cancel land mid-transfer rather
        // than before the request starts.
        assertTrue(started.await(5, TimeUnit.SECONDS))
        caller.cancel()
        assertTrue("the transfer went on", ended.await(2, TimeUnit.SECONDS))
        // This pause leaves time for any late reject or catch to run before the count is checked.
        Thread.sleep(200)
        // The full body is 1000 × 8192 = 8192000 bytes, so a smaller total shows the stream ended
        // early.
        assertTrue(read < 1000 * chunk.size)
        assertEquals(0, callbacksAfterCancel)
    }
}
