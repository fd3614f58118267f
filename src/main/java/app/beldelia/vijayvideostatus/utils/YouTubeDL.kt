/*
 * Looks up a YouTube video's title and formats through the yt1s web API, then asks the same API to
 * convert one mp4 format into a download link. getVideo's result feeds getDirectUrl, which needs
 * each format's token. Both requests go through the shared Hiper instance with withHost applied
 * and send the device WebView's user agent, and any failure becomes null.
 */
package app.beldelia.vijayvideostatus.utils

import android.content.Context
import android.webkit.WebView
import app.beldelia.vijayvideostatus.data.Video
import app.beldelia.vijayvideostatus.data.VideoFormat
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import sh.fearless.hiper.Hiper
import sh.fearless.hiper.utils.mix
import sh.fearless.util.debug

class YouTubeDL(private val context: Context) {
    companion object {
        val directUrls = ConcurrentHashMap<String, String>()

        /**
         * Counts from 1,000 up are divided by 1,000 and rounded to one decimal, e.g. 1500 gives
         * "1.5k" and 12345 gives "12.3k"; smaller counts print unchanged.
         */
        fun formatCount(count: Int): String =
            if (count >= 1_000) "${BigDecimal((count / 1_000f).toDouble()).setScale(1, RoundingMode.HALF_EVEN)}k" else "$count"
    }

    /**
     * Creating a WebView must happen on the main thread, so YouTubeDL has to be constructed there.
     */
    private val userAgent = WebView(context).settings.userAgentString
    private val hiper = Hiper.getInstance()

    suspend fun getVideo(videoId: String): Video? {
        return try {
            val headers = mix("user-agent" to userAgent)
            val form = mix(
                "q" to "https://www.youtube.com/watch?v=${videoId}",
                "y" to "",
                "vt" to "home"
            )
            val res = hiper.post("https://yt1s.com/api/ajaxSearch/index".withHost(), form = form, headers = headers).text
            val resJson = JSONObject(res!!)
            val links = resJson.getJSONObject("links")
            val title = resJson.getString("title")

            val formats = mutableListOf<VideoFormat>()
            // links maps each format name to an object of qualities, each holding "k" (the token
            // later sent to the convert endpoint), "q" and "size".
            links.keys().forEach { format ->
                links.getJSONObject(format).keys().forEach { quality ->
                    val json = links.getJSONObject(format).getJSONObject(quality)
                    val token = json.getString("k")
                    val f = VideoFormat(
                        token, format, json.getString("q"), json.getString("size")
                    )
                    formats.add(f)
                }
            }

            Video(title, videoId, formats)
        } catch (_: Exception) {
            null
        }
    }

    suspend fun getDirectUrl(video: Video?): String? {
        if (video == null) return null

        // Prefer the "auto" quality, otherwise fall back to the first mp4 format; without one there
        // is no URL.
        val format = video.getMp4().let { list ->
            list.find { it.quality.lowercase(Locale.ROOT) == "auto" } ?: list.firstOrNull()
        } ?: return null

        debug(format)

        return try {
            val headers = mix("user-agent" to userAgent)
            val form = mix(
                "vid" to video.videoId,
                "k" to format.token
            )

            val res = hiper.post("https://yt1s.com/api/ajaxConvert/convert".withHost(), form = form, headers = headers).text
            val resJson = JSONObject(res!!)

            resJson.getString("dlink")
        } catch (_: Exception) { null }
    }
}
