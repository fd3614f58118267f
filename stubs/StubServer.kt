// Stub server standing in for the three servers the app calls and that can't be reached here: the
// video-status API, the converter and the video-info endpoint, with the thumbnails and the media
// file they link to. Every answer is computed from stubs/videos.tsv, and counts raised through the
// API's update routes show in later lists. It listens on 127.0.0.1; the system property
// "vijayvideostatus.host" points the app at it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class StubServer(private val dir: File = File("stubs"), port: Int = 0) {
    private class Video(
        val id: Int,
        val videoId: String,
        val category: String,
        val title: String,
        val tags: String,
        val counts: Map<String, AtomicInteger>,
        val convertible: Boolean
    )

    private val videos = File(dir, "videos.tsv").readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        val c = line.split("\t")
        val counts = listOf("view_count", "share_count", "download_count").withIndex()
            .associate { (i, name) -> name to AtomicInteger(c[5 + i].toInt()) }
        Video(c[0].toInt(), c[1], c[2], c[3], c[4], counts, c[8] == "yes")
    }
    private val media = File(dir, "sample.mp4")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 400, "bad request: $e")
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val form = if (exchange.requestMethod == "POST") parse(exchange.requestBody.readBytes().decodeToString()) else mapOf()
        when {
            path.startsWith("/api/v1/") -> api(exchange, parts.drop(3))
            path == "/api/ajaxSearch/index" -> send(exchange, 200, converterSearch(form["q"].orEmpty().substringAfter("v=")))
            path == "/api/ajaxConvert/convert" -> send(exchange, 200, convert(form["vid"].orEmpty(), form["k"].orEmpty()))
            path == "/get_video_info" -> send(exchange, 200, videoInfo(parse(exchange.requestURI.rawQuery.orEmpty())["video_id"].orEmpty()))
            path.startsWith("/thumbs/") -> send(exchange, 200, File(dir, "thumb.png").readBytes(), "image/png")
            path.startsWith("/media/") && find(parts[1].substringBefore('.')) != null ->
                send(exchange, 200, media.readBytes(), "video/mp4")
            else -> send(exchange, 404, "not found")
        }
    }

    /**
     * The API's routes after its base path: lists as JSON arrays, PAGE videos a page, and
     * update/FIELD/VIDEO_ID raising one count.
     */
    private fun api(exchange: HttpExchange, route: List<String>) {
        fun page(list: List<Video>, number: String) = list.drop((number.toInt() - 1) * PAGE).take(PAGE)
        val list = when (route[0]) {
            "random" -> videos.shuffled().take(PAGE + 2)
            "popular" -> page(videos.sortedByDescending { it.counts.getValue("view_count").get() }, route[1])
            "recent" -> page(videos.sortedByDescending { it.id }, route[1])
            "category" -> page(videos.filter { it.category.equals(route[1], ignoreCase = true) }, route[2])
            "search" -> page(videos.filter { route[1].lowercase() in "${it.title} ${it.tags}".lowercase() }, route[2])
            "update" -> {
                val count = find(route[2])!!.counts.getValue(route[1]).incrementAndGet()
                return send(exchange, 200, """{"status":"ok","${route[1]}":$count}""")
            }
            else -> return send(exchange, 404, "no such route")
        }
        send(exchange, 200, list.joinToString(",", "[", "]") { video ->
            val counts = video.counts.entries.joinToString(",") { "\"${it.key}\":${it.value.get()}" }
            """{"id":${video.id},"video_id":${quote(video.videoId)},"category":${quote(video.category)},""" +
                """"title":${quote(video.title)},"tags":${quote(video.tags)},"thumb":"$url/thumbs/${video.videoId}.png",$counts}"""
        })
    }

    /**
     * The converter's search: for a video it can convert, its title and links (format, then
     * quality, then k, q and size); otherwise a reply without links.
     */
    private fun converterSearch(videoId: String): String {
        val video = find(videoId)?.takeIf { it.convertible }
            ?: return """{"status":"ok","mess":"This video can't be converted."}"""
        val size = quote("%.1f KB".format(media.length() / 1024.0))
        fun link(quality: String) = """{"k":${quote(videoId + "_" + quality)},"q":${quote(quality)},"size":$size}"""
        return """{"status":"ok","vid":${quote(videoId)},"title":${quote(video.title)},"links":{""" +
            """"mp4":{"auto":${link("auto")},"18":${link("360p")}},"mp3":{"mp3128":${link("128kbps")}}}}"""
    }

    /**
     * The converter's convert: a k that its search gave for that video yields a dlink to the media.
     */
    private fun convert(videoId: String, k: String): String =
        if (find(videoId)?.convertible == true && k.startsWith(videoId + "_")) {
            """{"status":"ok","dlink":"$url/media/$videoId.mp4"}"""
        } else {
            """{"status":"error","mess":"Invalid token."}"""
        }

    /**
     * The video-info endpoint: a query-string body whose player_response holds the muxed formats
     * and the adaptive video (qualityLabel) and audio (bitrate) streams, each url carrying expire.
     */
    private fun videoInfo(videoId: String): String {
        find(videoId) ?: return "status=fail&reason=Video+unavailable"
        val expire = System.currentTimeMillis() / 1000 + 6 * 3600
        fun stream(itag: Int, key: String, value: String) =
            """{"itag":$itag,$key:$value,"url":"$url/media/$videoId.mp4?itag=$itag&expire=$expire"}"""
        val formats = listOf(stream(18, "\"qualityLabel\"", "\"360p\""))
        val adaptive = listOf(
            stream(136, "\"qualityLabel\"", "\"720p\""),
            stream(134, "\"qualityLabel\"", "\"360p\""),
            stream(243, "\"qualityLabel\"", "\"360p\""),
            stream(140, "\"bitrate\"", "130000"),
            stream(249, "\"bitrate\"", "50000")
        )
        val playerResponse = """{"videoDetails":{"videoId":${quote(videoId)}},"streamingData":{""" +
            """"formats":${formats.joinToString(",", "[", "]")},"adaptiveFormats":${adaptive.joinToString(",", "[", "]")}}}"""
        return "status=ok&video_id=$videoId&player_response=" + URLEncoder.encode(playerResponse, "UTF-8")
    }

    private fun find(videoId: String) = videos.find { it.videoId == videoId }

    private fun send(exchange: HttpExchange, code: Int, body: String) =
        send(exchange, code, body.toByteArray(), if (body.startsWith("{") || body.startsWith("[")) "application/json" else "text/plain")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
        if (exchange.requestMethod != "HEAD") exchange.responseBody.write(body)
    }

    private fun parse(query: String) = query.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        const val PAGE = 4
    }
}
