/*
 * Checks the app's small helpers one assertion at a time, then runs the ExoPlayer download manager
 * against the stub server. textHelpers covers slugs, capitalising, choosing formats from a Video,
 * count formatting, expiry, parsing LocalVideo JSON and Boson. The second test clears the
 * manager's requirements so that a download can run under Robolectric.
 */
package app.beldelia.vijayvideostatus

import android.net.Uri
import app.beldelia.vijayvideostatus.data.Audio
import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.data.Video
import app.beldelia.vijayvideostatus.data.VideoFormat
import app.beldelia.vijayvideostatus.sandbox.LocalYouTubeDL
import app.beldelia.vijayvideostatus.utils.Boson
import app.beldelia.vijayvideostatus.utils.DownloadUtil
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import app.beldelia.vijayvideostatus.utils.capitalizeWords
import app.beldelia.vijayvideostatus.utils.getMp3
import app.beldelia.vijayvideostatus.utils.getMp4
import app.beldelia.vijayvideostatus.utils.toSlug
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.scheduler.Requirements
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun textHelpers() {
        // As the expected value shows, the run ", " becomes one hyphen, and the trailing "!"
        // becomes one more.
        assertEquals("hello-world-", "Hello, World!".toSlug())
        assertEquals("Master Entry Mass", "master entry mass".capitalizeWords())

        val video = Video("t", "id", listOf(VideoFormat("a", "mp4", "auto", "1 MB"), VideoFormat("b", "MP4", "360p", "1 MB"), VideoFormat("c", "mp3", "128kbps", "1 MB")))
        // Only "a" is expected, so the "MP4" format does not count and the match is
        // case-sensitive.
        assertEquals(listOf("a"), video.getMp4().map { it.token })
        assertEquals(listOf("c"), video.getMp3().map { it.token })
        val audioOnly = video.copy(formats = video.formats.filter { it.format == "mp3" })
        // With only mp3 formats left, getDirectUrl is expected to give null.
        assertNull(runBlocking { YouTubeDL(RuntimeEnvironment.getApplication()).getDirectUrl(audioOnly) })

        for (format in listOf(YouTubeDL::formatCount, LocalYouTubeDL::formatCount)) {
            // Both formatters are held to the same outputs. 999 stays as is, 1250 gives "1.2k" and
            // 1500 gives "1.5k".
            assertEquals(listOf("999", "1.2k", "1.5k"), listOf(999, 1250, 1500).map(format))
        }
        // isExpired takes seconds since the epoch. A time 61 seconds past counts as expired, and
        // one ten minutes ahead does not.
        val now = (System.currentTimeMillis() / 1000).toInt()
        assertTrue(LocalYouTubeDL.isExpired(now - 61))
        assertFalse(LocalYouTubeDL.isExpired(now + 600))

        val json = """[{"category":"Vijay","download_count":1,"id":2,"share_count":3,"tags":"t","thumb":"u","title":"T","video_id":"v","view_count":4}]"""
        // The snake_case keys map onto LocalVideo's constructor in this order. A non-numeric id
        // throws JSONException instead of being skipped.
        assertEquals(listOf(LocalVideo("Vijay", 1, 2, 3, "t", "u", "T", "v", 4)), LocalVideo.convert(json))
        assertThrows(JSONException::class.java) { LocalVideo.convert(json.replace("\"id\":2", "\"id\":\"x\"")) }

        // Boson runs on "{}" for Audio without error, but throws NoSuchElementException for Any.
        Boson("{}", Audio::class.java).run()
        assertThrows(NoSuchElementException::class.java) { Boson("{}", Any::class.java).run() }
    }

    @Test
    fun theDownloadManagerWritesIntoTheDownloadedCache() {
        val media = "${Stub.start()}/media/vj0001.mp4"
        val context = RuntimeEnvironment.getApplication()
        val manager = DownloadUtil.getDownloadManager(context)
        // What a DownloadService would do; Robolectric's network doesn't count as validated.
        manager.requirements = Requirements(0)
        // Clears any manual pause, so the download added next can start.
        manager.resumeDownloads()
        manager.addDownload(DownloadRequest.Builder("vj0001", Uri.parse(media)).build())
        // Polls the download index until this request reaches STATE_COMPLETED.
        Stub.waitFor("the download") { manager.downloadIndex.getDownload("vj0001")?.state == Download.STATE_COMPLETED }
        // The media URL is the key in the downloaded cache, and the recent cache is a separate
        // instance.
        assertTrue(media in DownloadUtil.getDownloadedCache(context).keys)
        assertTrue(DownloadUtil.getRecentCache(context) !== DownloadUtil.getDownloadedCache(context))
    }
}
