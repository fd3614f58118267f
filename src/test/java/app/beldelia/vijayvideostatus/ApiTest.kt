/*
 * Runs the app's API client and LocalYouTubeDL against a local stub server under Robolectric.
 * await turns each callback-based call into a plain return value. Search is checked by paging and
 * by matching title or tags. Video info is checked by its JSON fields, and failures by the status
 * codes they report.
 */
package app.beldelia.vijayvideostatus

import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.sandbox.LocalYouTubeDL
import app.beldelia.vijayvideostatus.utils.Api
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * start is handed a callback that stores the answer. Stub.waitFor then polls until it is set,
     * so this returns only after a callback has fired.
     */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        Stub.waitFor("the answer") { result != null }
        return result!!
    }

    /**
     * A failure is folded into the title list as "failed: status", so it shows up in the
     * assertion's message.
     */
    private fun search(page: Int, query: String): List<String> = await { done ->
        Api.searchVideos(page, query, object : Api.Listener {
            override fun onSuccess(localVideos: List<LocalVideo>) = done(localVideos.map { it.title })
            override fun onFailure(status: Int) = done(listOf("failed: $status"))
        })
    }

    /**
     * Gives the parsed info on success or the Int status on failure, hence the Any type and the
     * casts below.
     */
    private fun info(videoId: String): Any = await { done ->
        LocalYouTubeDL().getInfo(videoId, object : LocalYouTubeDL.Listener {
            override fun onSuccess(info: String) = done(JSONObject(info))
            override fun onFailure(status: Int) = done(status)
        })
    }

    @Test
    fun searchPagesThroughVideosMatchingTitleOrTags() {
        Stub.start()
        assertEquals(listOf("Master Entry Mass", "Bigil Verithanam", "Mersal Dialogue", "Theri Father Love"), search(1, "vijay"))
        assertEquals(listOf("Sarkar Climax"), search(2, "vijay"))
        assertEquals(listOf("Rainy Day Love"), search(1, "day love"))
    }

    @Test
    fun videoInfoGivesFallbackExpireLowestBitrateAudioAndFirstStreamOfEachQuality() {
        val url = Stub.start()
        val info = info("vj0001") as JSONObject
        val fallback = info.getString("fallback")
        assertTrue(fallback, fallback.startsWith("$url/media/vj0001.mp4?itag=18&expire="))
        // The expire field must equal the expire parameter carried in the fallback URL.
        assertEquals(fallback.substringAfter("expire=").toLong(), info.getLong("expire"))
        assertTrue(info.getString("audio").contains("itag=249"))
        val qualities = info.getJSONArray("qualities")
        // Each quality is reduced to its label paired with the itag in its URL, in the listed
        // order.
        assertEquals(listOf("720p" to "136", "360p" to "134"), (0 until qualities.length()).map {
            qualities.getJSONObject(it).let { q -> q.getString("label") to q.getString("url").substringAfter("itag=").substringBefore('&') }
        })
    }

    @Test
    fun videoInfoReports902ForAnUnknownVideoAnd901ForAStoppedServer() {
        Stub.start()
        assertEquals(902, info("nosuchvideo"))
        // Repoints Stub.HOST at Stub.stoppedUrl(), for which info is expected to report 901.
        System.setProperty(Stub.HOST, Stub.stoppedUrl())
        assertEquals(901, info("vj0001"))
    }
}
