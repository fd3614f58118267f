/*
 * Shows one video built from intent extras. onCreate turns the extras into a LocalVideo, attaches
 * an ExoPlayer to the layout, and gets the stream URL either from the shared YouTubeDL.directUrls
 * map or from a background fetch, then calls playVideo. The URL is kept in videoUrl. The share
 * path (downloadVideo, then download, which streams into one file in the app's external Downloads
 * directory) and the download path (downloadStatus, which hands the URL to DownloadManager after a
 * storage permission request) both read it. isVideoFetched controls when the loading overlay may
 * be hidden, and the lifecycle callbacks switch playWhenReady so playback runs only while the
 * activity is resumed.
 */
package app.beldelia.vijayvideostatus.activities

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import app.beldelia.vijayvideostatus.R
import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.sandbox.LocalYouTubeDL
import app.beldelia.vijayvideostatus.utils.Ads
import app.beldelia.vijayvideostatus.utils.Api
import app.beldelia.vijayvideostatus.utils.DownloadUtil
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import app.beldelia.vijayvideostatus.utils.toSlug
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.fearless.hiper.controllers.Caller
import sh.fearless.util.Permission
import sh.fearless.util.async
import sh.fearless.util.debug
import sh.fearless.util.newDialog
import sh.fearless.util.onUiThread
import sh.fearless.util.toast
import java.io.File
import java.io.RandomAccessFile

/**
 * Plays one video described by intent extras and offers share (download to a private file, then
 * share) and download (system DownloadManager into public Downloads). The playable URL comes from
 * YouTubeDL.directUrls or is fetched when absent.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * Built in onCreate and released in onDestroy; onResume and onPause read and write it, and
     * they run only after onCreate has assigned it.
     */
    lateinit var player: SimpleExoPlayer
    /**
     * Stays null until a stream URL is resolved; playVideo, downloadStatus and downloadVideo each
     * treat null as having no usable stream.
     */
    private var videoUrl: String? = null

    lateinit var localVideo: LocalVideo

    /**
     * Becomes true only in playVideo, just before prepare; until then the player listener never
     * hides the loader, so it stays visible while the URL is still being fetched.
     */
    private var isVideoFetched = false

    private lateinit var permission: Permission
    private lateinit var prefs: SharedPreferences
    private lateinit var yt: YouTubeDL


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Shows an interstitial and then requests the next one; the download handler repeats the
        // same pair.
        Ads.showInterstitial(this)
        Ads.loadInterstitial(this)

        // Keeps the screen awake during playback, and FLAG_LAYOUT_NO_LIMITS lets the layout extend
        // past the screen decorations.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        permission = Permission(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        yt = YouTubeDL(this)

        // The string extras are force-unwrapped, so a launch without category, tags, thumb, title
        // or videoId throws here; missing integer extras fall back to -1 instead.
        val category = intent.getStringExtra("category")!!
        val downloadCount = intent.getIntExtra("downloadCount", -1)
        val id = intent.getIntExtra("id", -1)
        val shareCount = intent.getIntExtra("shareCount", -1)
        val tags = intent.getStringExtra("tags")!!
        val thumb = intent.getStringExtra("thumb")!!
        val title = intent.getStringExtra("title")!!
        val videoId = intent.getStringExtra("videoId")!!
        val viewCount = intent.getIntExtra("viewCount", -1)

        localVideo = LocalVideo(
            category,
            downloadCount,
            id,
            shareCount,
            tags,
            thumb,
            title,
            videoId,
            viewCount
        )

        findViewById<TextView>(R.id.titleView).text = localVideo.title
        findViewById<TextView>(R.id.viewCountView).text = LocalYouTubeDL.formatCount(localVideo.viewCount) + " \u2022 views"
        findViewById<TextView>(R.id.downloadCountView).text = LocalYouTubeDL.formatCount(localVideo.downloadCount)
        findViewById<TextView>(R.id.shareCountView).text = LocalYouTubeDL.formatCount(localVideo.shareCount)


        val renderersFactory = DefaultRenderersFactory(this)
        player = SimpleExoPlayer.Builder(this, renderersFactory).build()

        // Loops the single item, so a clip shorter than ten seconds is still playing when the
        // delayed view-count check in playVideo runs.
        player.repeatMode = Player.REPEAT_MODE_ONE
        findViewById<PlayerView>(R.id.playerView).player = player


        // Buffering always shows the loader and overlay. Any other state hides them only once
        // isVideoFetched is true, so the idle state before prepare keeps the overlay up.
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_BUFFERING) {
                    findViewById<ProgressBar>(R.id.loadingBar).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.overlayView).visibility = View.VISIBLE
                } else if (isVideoFetched) {
                    findViewById<ProgressBar>(R.id.loadingBar).visibility = View.INVISIBLE
                    findViewById<FrameLayout>(R.id.overlayView).visibility = View.INVISIBLE
                }
            }

            override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray
            ) {

            }

            // Shows the error text over the overlay; nothing in this activity hides the error view
            // again or retries.
            override fun onPlayerError(error: ExoPlaybackException) {
                findViewById<ProgressBar>(R.id.loadingBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.playerErrorView).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.overlayView).visibility = View.VISIBLE
            }
        })


        player.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ) {
                // Landscape or square frames fit whole inside the view. Portrait frames, for
                // example 1080x1920, use zoom so they fill the portrait screen and crop the edges.
                if (width >= height) {
                    findViewById<PlayerView>(R.id.playerView).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                } else {
                    findViewById<PlayerView>(R.id.playerView).setResizeMode(
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    )
                }
            }
        })


        // A tap flips playWhenReady, and updatePlayPauseState then brings the overlay and play
        // icon in line with the new value.
        findViewById<PlayerView>(R.id.playerView).setOnClickListener {
            player.playWhenReady = !player.playWhenReady
            updatePlayPauseState()
        }

        // Sharing first copies the whole stream into a private file with downloadVideo; the lambda
        // runs with that file's path only after the copy completes.
        findViewById<LinearLayout>(R.id.shareView).setOnClickListener {
            downloadVideo {
                val file = File(it)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }


                ShareCompat.IntentBuilder.from(this)
                        .setStream(uri)
                        .setType("video/mp4")
                        .setChooserTitle("Share video...")
                        .startChooser()

                // The share count is reported once the chooser starts, whether or not the user
                // picks a target.
                Api.updateShareCount(localVideo.videoId)
            }
        }

        // Fetched once here and captured by the download click listener below.
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        findViewById<LinearLayout>(R.id.downloadView).setOnClickListener {
            // On a grant the download is queued with downloadStatus; on a refusal only a toast is
            // shown.
            permission.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                null,
                object : Permission.Listener {
                    override fun onGranted() {
                        Ads.showInterstitial(this@PlayerActivity)
                        Ads.loadInterstitial(this@PlayerActivity)

                        downloadStatus(downloadManager)
                    }

                    override fun onRejected() {
                        toast(
                            this@PlayerActivity,
                            "We don't have the storage permission to download this video."
                        )
                    }
                }
            )
        }

        debug(localVideo.videoId)

        // A cached entry equal to the literal string "null" marks a video with no stream, and the
        // activity closes. A real null value in the map goes on to playVideo, which also finishes.
        if (YouTubeDL.directUrls.containsKey(localVideo.videoId)) {
            videoUrl = YouTubeDL.directUrls[localVideo.videoId]
            debug(videoUrl)
            if (videoUrl == "null") {
                toast(this, "Video removed.")
                finish()
            } else playVideo()

        } else {
            // No cached URL: a non-cancelable dialog covers the fetch. Its button only dismisses
            // the dialog; the background fetch keeps going, and playVideo still runs when it ends.
            val dialogView =
                LayoutInflater.from(this).inflate(R.layout.layout_download_dialog, null)

            val downloadDialog =
                newDialog(this)
                        .withView(dialogView)
                        .withTitle("Quick Check (Merging HD)...")
                        .withCancelable(false)
                        .withPositiveButton(getString(R.string.cancel)) {
                            it.dismiss()
                        }
                        .show()

            async {
                val video = yt.getVideo(localVideo.videoId)
                videoUrl = yt.getDirectUrl(video)

                // The dialog and ExoPlayer must be touched on the main thread, the thread the
                // player was built on, so the result is posted back before prepare.
                onUiThread {
                    downloadDialog.dismiss()
                    playVideo()
                }
            }
        }
    }


    /**
     * Hands the resolved URL to the system DownloadManager. The file lands in the public Downloads
     * directory under VidStatus, named from the slugged title with an .mp4 extension.
     */
    fun downloadStatus(downloadManager: DownloadManager) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_download_dialog, null)
        val dialog =
            newDialog(this)
                    .withView(dialogView)
                    .withTitle("Checking...")
                    .withCancelable(false)
                    .withPositiveButton(getString(R.string.cancel)) {
                        it.dismiss()
                    }
                    .show()

        dialog.show()
        dialog.dismiss()

        if (videoUrl == null) {
            toast(this, "Unable to download video status")
            return
        }

        val request = DownloadManager.Request(Uri.parse(videoUrl))
        // Allows mobile or Wi-Fi networks but not roaming; the notification stays visible while
        // the download runs and after it completes.
        request.setAllowedNetworkTypes(
            DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
        )
        request.setAllowedOverRoaming(false)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle(localVideo.title.toSlug() + ".mp4")
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            File.separator + "VidStatus" + File.separator + localVideo.title.toSlug() + ".mp4"
        )

        // The id returned by enqueue is dropped, so this activity never tracks progress; the count
        // update and the toast happen as soon as the request is queued, before any bytes arrive.
        downloadManager.enqueue(request)

        Api.updateDownloadCount(localVideo.videoId)
        toast(this, "Downloading... ${localVideo.title}")
    }

    /**
     * Plays videoUrl through a progressive source whose reads go through CacheDataSourceFactory
     * over DownloadUtil.getRecentCache. Network fetches use DefaultDataSourceFactory with a user
     * agent built from the app name. A null URL closes the activity instead.
     */
    fun playVideo() {
        if (videoUrl == null) {
            toast(this, "Video removed.")
            finish()

        } else {
            // Set before prepare so the listener may hide the overlay once the player leaves
            // buffering.
            isVideoFetched = true

            debug("expire: ${localVideo.expire}, isExpired? ${LocalYouTubeDL.isExpired(localVideo.expire)}")

            val dataSourceFactory = DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, getString(R.string.app_name))
            )
            val cacheDataSourceFactory = CacheDataSourceFactory(
                DownloadUtil.getRecentCache(this),
                dataSourceFactory
            )

            val videoSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(Uri.parse(videoUrl))

            // Only prepares the source; whether playback starts depends on playWhenReady, which
            // onResume sets to true.
            player.prepare(videoSource)

            // Count a view only if the video is still playing after 10 seconds
            async {
                // The check runs once, at the ten-second mark. For example, pausing at 5 seconds
                // and resuming at 12 means no view is counted. It moves to Main because the player
                // must be read on its own thread.
                delay(10000L)

                launch(Dispatchers.Main) {
                    if (player.playWhenReady) {
                        Api.updateViewCount(localVideo.videoId)
                    }
                }
            }
        }
    }

    /**
     * Downloads the stream to one fixed file, v.mp4, in the app-specific external Downloads
     * directory, so each share overwrites the previous one. The path goes to callback on the UI
     * thread when the download finishes.
     */
    private fun downloadVideo(callback: (String) -> Unit) {
        var downloadDialog: AlertDialog? = null


        val dialogView = LayoutInflater.from(this).inflate(R.layout.layout_download_dialog, null)
        val titleView = dialogView.findViewById<TextView>(R.id.titleView)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)


        // getExternalFilesDir returns null when shared storage is unavailable, and the
        // force-unwrap then throws.
        val path: String =
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "v.mp4"


        val dialog =
            newDialog(this)
                    .withView(LayoutInflater.from(this).inflate(R.layout.layout_download_dialog, null))
                    .withTitle("Checking...")
                    .withCancelable(false)
                    .withPositiveButton(getString(R.string.cancel)) {
                        it.dismiss()
                    }
                    .show()

        dialog.show()
        dialog.dismiss()


        // The old file is deleted before download opens it with RandomAccessFile in "rw" mode,
        // which does not truncate. Without this, bytes from a longer earlier video would remain
        // after the new end.
        File(path).apply {
            if (exists()) delete()
        }

        titleView.text = localVideo.title

        if (videoUrl == null) {
            downloadDialog?.dismiss()
            toast(this, "Unable to download video status")

        } else {
            // The download starts before downloadDialog is assigned. The completion lambda reads
            // the variable only when the transfer ends, and the cancel button stops the transfer
            // through the returned Caller.
            val caller: Caller = download(videoUrl!!, path, progressBar) {
                callback(path)
                downloadDialog?.dismiss()
            }

            downloadDialog =
                newDialog(this)
                        .withView(dialogView)
                        .withTitle(getString(R.string.downloading))
                        .withCancelable(false)
                        .withPositiveButton(getString(R.string.cancel)) {
                            caller.cancel()
                            it.dismiss()
                        }
                        .show()

            downloadDialog.show()
        }
    }

    /**
     * Streams url into path in chunks of 4096 bytes and turns progress into a percentage of the
     * content-length header. For example, with a length of 2,000,000 and 500,000 bytes read, 0.25
     * × 100 gives 25. current is a Float so the division is not truncated to zero.
     */
    private fun download(
        url: String,
        path: String,
        progressBar: ProgressBar,
        callback: () -> Unit
    ): Caller {
        val file = RandomAccessFile(path, "rw")
        file.seek(0)

        return Api.hiper.get(url, true).resolve { res ->

            progressBar.isIndeterminate = false

            // The content-length header is force-unwrapped, so a response without it throws here.
            val length = res.headers["content-length"]!!.toLong()
            val data = ByteArray(4096)

            var current = 0f

            while (true) {
                val read = res.stream!!.read(data)
                if (read == -1) break

                file.write(data, 0, read)
                debug(read)

                current += read
                // Each chunk posts its own progress update to the UI thread, because this loop
                // runs off it.
                onUiThread {
                    progressBar.progress = ((current / length) * 100).toInt()
                }
            }


            // The file and stream are closed before callback, so the shared file is complete when
            // the chooser reads it.
            file.close()
            res.stream?.close()

            onUiThread { callback() }

        }.reject {
            file.close()
            onUiThread {
                newDialog(this)
                        .withTitle("Network Error!")
                        .withMessage("Please check your internet connection.")
                        .withPositiveButton(getString(R.string.cancel)) { it.dismiss() }
                        .withCancelable(false)
                        .show()
            }
        }.catch { e ->
            debug("Error: $e")
            file.close()
            onUiThread {
                newDialog(this)
                        .withTitle("Network Error!")
                        .withMessage("Please check your internet connection.")
                        .withPositiveButton(getString(R.string.cancel)) { it.dismiss() }
                        .withCancelable(false)
                        .show()
            }
        }.execute()
    }

    /**
     * Shows the overlay and play icon exactly when playback is not requested.
     */
    private fun updatePlayPauseState() {
        if (player.playWhenReady) {
            findViewById<FrameLayout>(R.id.overlayView).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.playIcon).visibility = View.INVISIBLE
        } else {
            findViewById<FrameLayout>(R.id.overlayView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playIcon).visibility = View.VISIBLE
        }
    }


    override fun onDestroy() {
        // The view is detached first so it no longer holds the player that release is about to
        // free.
        findViewById<PlayerView>(R.id.playerView).player = null
        player.release()
        super.onDestroy()
    }

    /**
     * Resuming auto-plays. onPause stops playback, so leaving for the share chooser or another app
     * pauses the video, and returning starts it again.
     */
    override fun onResume() {
        player.playWhenReady = true
        updatePlayPauseState()
        super.onResume()
    }

    override fun onPause() {
        player.playWhenReady = false
        updatePlayPauseState()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes each permission result to the same Permission instance that made the request in
        // the download click handler.
        permission.execute(requestCode, grantResults)
    }

}
