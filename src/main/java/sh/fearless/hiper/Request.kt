/*
 * Builds and sends one blocking HTTP request over HttpURLConnection and wraps the reply in a
 * HiperResponse. The abstract Request does all the work in sync(). GetRequest and HeadRequest only
 * fix the method, and PostRequest supplies a body by overriding body(), which sync() writes after
 * every header is set. sync() blocks the calling thread, and a failure to connect surfaces as an
 * exception thrown from it.
 */
package sh.fearless.hiper

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import sh.fearless.hiper.data.HiperResponse

/**
 * One HTTP request, sent by sync(): args go into the URL's query, headers and cookies become
 * request headers, username and password basic auth, and timeout (milliseconds) bounds connecting
 * and each read. With isStream the body is left open as the response's stream; otherwise it is
 * read into text, byteSize bytes at a time.
 */
abstract class Request(
    private val method: String,
    private val url: String,
    private val isStream: Boolean,
    private val byteSize: Int,
    private val args: HashMap<String, Any?>,
    private val headers: HashMap<String, Any?>,
    private val cookies: HashMap<String, Any?>,
    private val username: String?,
    private val password: String?,
    private val timeout: Long?
) {
    /**
     * The content type and bytes of the body to send, or null for none.
     */
    protected open fun body(): Pair<String, ByteArray>? = null

    fun sync(): HiperResponse {
        val query = encode(args)
        val full = if (query.isEmpty()) url else url + (if ('?' in url) "&" else "?") + query
        val connection = URL(full).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A null timeout keeps the connection's defaults. The same value bounds connecting and
        // each single read, not the request as a whole.
        timeout?.let {
            connection.connectTimeout = it.toInt()
            connection.readTimeout = it.toInt()
        }
        // A null header value is sent as an empty string.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value?.toString() ?: "") }
        if (cookies.isNotEmpty()) {
            // Entries are joined in the map's order. For example, {a: 1, b: null} gives "a=1; b=".
            connection.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value ?: ""}" })
        }
        if (username != null) {
            // A null password still sends "name:" encoded. Without a username, no Authorization
            // header is sent, whatever the password.
            val credentials = Base64.getEncoder().encodeToString("$username:${password ?: ""}".toByteArray())
            connection.setRequestProperty("Authorization", "Basic $credentials")
        }
        // Fixed-length mode announces bytes.size as the length. The write must finish before
        // responseCode is read below, since reading the code completes the exchange.
        body()?.let { (type, bytes) ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }

        val code = connection.responseCode
        // Replies of 400 and above are read from errorStream, which is null when the server sent
        // no body. In that case, text comes out empty, or stream is null.
        val input = if (code >= 400) connection.errorStream else connection.inputStream
        // HttpURLConnection lists the status line under a null key, which is dropped here.
        // Repeated values are joined with ", ". Names differing only in case land on one key, and
        // toMap keeps the last.
        val responseHeaders = connection.headerFields
            .filterKeys { it != null }
            .map { (name, values) -> name.lowercase() to values.joinToString(", ") }
            .toMap()
        // The connection stays open. The caller owns stream and either closes it or calls
        // disconnect.
        if (isStream) return HiperResponse(code, responseHeaders, null, input, connection)

        val body = ByteArrayOutputStream()
        // Chunks are collected first and the whole body is decoded as UTF-8 at the end. This way,
        // a multibyte character split between two reads still decodes correctly.
        input?.use {
            val buffer = ByteArray(byteSize)
            while (true) {
                val read = it.read(buffer)
                if (read == -1) break
                body.write(buffer, 0, read)
            }
        }
        return HiperResponse(code, responseHeaders, body.toString("UTF-8"), null, connection)
    }

    /**
     * Keys and values are form-encoded, so a space becomes "+". A null value gives "name=", and an
     * empty map gives an empty string.
     */
    protected fun encode(values: Map<String, Any?>) = values.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
    }
}

class GetRequest(
    url: String,
    isStream: Boolean,
    byteSize: Int,
    args: HashMap<String, Any?>,
    headers: HashMap<String, Any?>,
    cookies: HashMap<String, Any?>,
    username: String?,
    password: String?,
    timeout: Long?
) : Request("GET", url, isStream, byteSize, args, headers, cookies, username, password, timeout)

class HeadRequest(
    url: String,
    isStream: Boolean,
    byteSize: Int,
    args: HashMap<String, Any?>,
    headers: HashMap<String, Any?>,
    cookies: HashMap<String, Any?>,
    username: String?,
    password: String?,
    timeout: Long?
) : Request("HEAD", url, isStream, byteSize, args, headers, cookies, username, password, timeout)

/**
 * Sends form urlencoded, or, with files, form and files as a multipart body (each file a "file"
 * part under its own name).
 */
class PostRequest(
    url: String,
    isStream: Boolean,
    byteSize: Int,
    args: HashMap<String, Any?>,
    private val form: HashMap<String, Any?>,
    private val files: List<File>,
    headers: HashMap<String, Any?>,
    cookies: HashMap<String, Any?>,
    username: String?,
    password: String?,
    timeout: Long?
) : Request("POST", url, isStream, byteSize, args, headers, cookies, username, password, timeout) {
    override fun body(): Pair<String, ByteArray> {
        // Without files, the form is sent urlencoded, built the same way as the query. Args still
        // go into the URL either way.
        if (files.isEmpty()) return "application/x-www-form-urlencoded" to encode(form).toByteArray()

        // A fresh random boundary is made for each request, so it is unlikely to appear inside any
        // part.
        val boundary = "hiper" + UUID.randomUUID().toString().replace("-", "")
        val out = ByteArrayOutputStream()
        // Each form field becomes a part whose body is the value's text, or empty for null.
        form.forEach { (name, value) ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${value ?: ""}\r\n".toByteArray())
        }
        files.forEach { file ->
            out.write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
            )
            // The whole file is read into memory before anything is sent.
            out.write(file.readBytes())
            out.write("\r\n".toByteArray())
        }
        // The closing boundary, with its trailing "--", ends the multipart body.
        out.write("--$boundary--\r\n".toByteArray())
        return "multipart/form-data; boundary=$boundary" to out.toByteArray()
    }
}
