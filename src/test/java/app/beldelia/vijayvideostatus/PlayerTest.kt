/*
 * Drives PlayerActivity under Robolectric against the stub server. Each test starts the activity
 * with the same extras VideoListAdapter sends, seeding YouTubeDL.directUrls when a direct URL
 * should already be known. It then checks what the player plays, which dialogs and toasts appear,
 * and the view, share and download counts the server records. setUp clears directUrls so that no
 * URL carries over between tests.
 */
package app.beldelia.vijayvideostatus

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.beldelia.vijayvideostatus.activities.PlayerActivity
import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var url: String

    @Before
    fun setUp() {
        url = Stub.start()
        YouTubeDL.directUrls.clear()
    }

    /**
     * The video is looked up anew from the first three recent pages on every call. That is why a
     * count read later reflects the server's updates.
     */
    private fun video(videoId: String): LocalVideo =
        Stub.videos("recent/1").plus(Stub.videos("recent/2")).plus(Stub.videos("recent/3")).single { it.videoId == videoId }

    private fun play(video: LocalVideo): PlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("category", video.category).putExtra("downloadCount", video.downloadCount)
            .putExtra("id", video.id).putExtra("shareCount", video.shareCount).putExtra("tags", video.tags)
            .putExtra("thumb", video.thumb).putExtra("title", video.title).putExtra("videoId", video.videoId)
            .putExtra("viewCount", video.viewCount)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * The URI of the current media item, or null while none is set.
     */
    private fun PlayerActivity.playing() = player.currentMediaItem?.playbackProperties?.uri?.toString()

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun playsTheStackUrlWithTitleAndCountsAndATapPauses() {
        YouTubeDL.directUrls["vj0001"] = "$url/media/vj0001.mp4"
        val activity = play(video("vj0001"))
        assertEquals("$url/media/vj0001.mp4", activity.playing())
        // The view count appears abbreviated with "k", followed by a bullet and "views". Share and
        // download counts appear as plain numbers.
        assertEquals(listOf("Master Entry Mass", "1.2k \u2022 views", "40", "12"),
            listOf(R.id.titleView, R.id.viewCountView, R.id.shareCountView, R.id.downloadCountView).map { activity.text(it) })

        val playerView = activity.findViewById<PlayerView>(R.id.playerView)
        val playIcon = activity.findViewById<ImageView>(R.id.playIcon)
        // Each tap on the player toggles playWhenReady. The play icon is visible while paused and
        // invisible while playing.
        playerView.performClick()
        assertFalse(activity.player.playWhenReady)
        assertEquals(View.VISIBLE, playIcon.visibility)
        playerView.performClick()
        assertTrue(activity.player.playWhenReady)
        assertEquals(View.INVISIBLE, playIcon.visibility)
    }

    @Test
    fun fetchesAMissingUrlBehindTheQuickCheckDialog() {
        val activity = play(video("vj0002"))
        // It may be dismissed already: starting the activity runs the main looper.
        assertEquals("Quick Check (Merging HD)...", Stub.dialogTitle(ShadowDialog.getLatestDialog() as AlertDialog))
        // Polls until a media item is set. After that, the "Quick Check" dialog must be gone.
        Stub.waitFor("the fetched url") { activity.playing() != null }
        assertEquals("$url/media/vj0002.mp4", activity.playing())
        assertEquals(null, Stub.dialog())
    }

    @Test
    fun aRemovedVideoSaysSoAndCloses() {
        // Kept as "null" by an earlier list load, or found unresolvable by the converter now.
        YouTubeDL.directUrls["vj0005"] = "null"
        // A kept "null" is acted on during setup: the toast and finishing are already visible when
        // play returns.
        val kept = play(video("vj0005"))
        assertEquals("Video removed.", ShadowToast.getTextOfLatestToast())
        assertTrue(kept.isFinishing)

        YouTubeDL.directUrls.clear()
        // With nothing kept, the activity learns of the removal only after fetching, so the test
        // waits for it to finish.
        val fetched = play(video("vj0005"))
        Stub.waitFor("the player to close") { fetched.isFinishing }
        assertEquals("Video removed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aViewCountsAfterTenSecondsOfPlayButNotWhenPaused() {
        YouTubeDL.directUrls["vj0003"] = "$url/media/vj0003.mp4"
        YouTubeDL.directUrls["vj0004"] = "$url/media/vj0004.mp4"
        val playing = video("vj0003")
        val paused = video("vj0004")
        play(playing)
        // The second player is paused by a tap before the wait starts.
        play(paused).findViewById<PlayerView>(R.id.playerView).performClick()

        // Real time passes beyond the ten-second mark. Then the count is read from the server
        // until it has risen by one.
        Thread.sleep(10_500)
        Stub.waitFor("the view count") { video("vj0003").viewCount == playing.viewCount + 1 }
        // A further half second gives any late update for the paused video time to arrive before
        // its count is checked as unchanged.
        Thread.sleep(500)
        assertEquals(paused.viewCount, video("vj0004").viewCount)
    }

    @Test
    fun shareDownloadsTheFileAndOpensTheChooser() {
        YouTubeDL.directUrls["lv0006"] = "$url/media/lv0006.mp4"
        val video = video("lv0006")
        val activity = play(video)
        activity.findViewById<View>(R.id.shareView).performClick()
        // Sharing first shows a "Downloading..." dialog, then starts a chooser once the file is
        // saved.
        assertEquals("Downloading...", Stub.dialogTitle())

        Stub.waitFor("the chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent, which carries the file as a content URI from the
        // app's FileProvider.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("video/mp4", send.type)
        assertEquals("content://app.beldelia.vijayvideostatus.fileprovider", "${stream.scheme}://${stream.authority}")
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "v.mp4")
        // The copy saved in the app's Downloads folder must match the stub's sample byte for byte.
        assertArrayEquals(File("stubs/sample.mp4").readBytes(), file.readBytes())
        Stub.waitFor("the share count") { video("lv0006").shareCount == video.shareCount + 1 }
    }

    @Test
    fun shareWithTheServerStoppedShowsNetworkError() {
        // The direct URL points at the stopped server, so the share download cannot connect and
        // the network error dialog must follow.
        YouTubeDL.directUrls["lv0008"] = "${Stub.stoppedUrl()}/media/lv0008.mp4"
        val activity = play(video("lv0008"))
        activity.findViewById<View>(R.id.shareView).performClick()
        Stub.waitFor("the error dialog") { Stub.dialogTitle() == "Network Error!" }
    }

    @Test
    fun downloadAsksForStorageThenQueuesTheSystemDownload() {
        YouTubeDL.directUrls["lv0007"] = "$url/media/lv0007.mp4"
        val video = video("lv0007")
        val activity = play(video)
        val downloadView = activity.findViewById<View>(R.id.downloadView)

        // On the first tap the permission is not held. Only WRITE_EXTERNAL_STORAGE is requested,
        // and the denial is fed back by hand, as the system would deliver it.
        downloadView.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("We don't have the storage permission to download this video.", ShadowToast.getTextOfLatestToast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the permission granted, the tap goes straight to queuing the system download.
        downloadView.performClick()
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val queued = manager.query(DownloadManager.Query()).apply { assertTrue(moveToFirst()) }
        val request = shadowOf(shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))))
        assertEquals("$url/media/lv0007.mp4", request.uri.toString())
        // The destination is Download/VidStatus/ plus the title's slug, so "First Sight" gives
        // first-sight.mp4.
        assertTrue(File(request.destination.path!!).path.endsWith("/Download/VidStatus/first-sight.mp4"))
        assertEquals("Downloading... First Sight", ShadowToast.getTextOfLatestToast())
        Stub.waitFor("the download count") { video("lv0007").downloadCount == video.downloadCount + 1 }
    }
}
