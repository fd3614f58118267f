package sh.fearless.hiper.data

import java.io.InputStream
import java.net.HttpURLConnection

/**
 * One reply: its status code, its headers under lower-case names, and its body, read into text, or
 * left open as stream when the request asked for a stream.
 */
class HiperResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val text: String?,
    val stream: InputStream?,
    private val connection: HttpURLConnection
) {
    /**
     * Drops the connection, which ends a transfer still under way.
     */
    fun disconnect() = connection.disconnect()

    override fun toString() = "HiperResponse(statusCode=$statusCode, text=$text)"
}
