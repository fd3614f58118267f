/*
 * Fetches lists of videos from a remote JSON API and hands them to a Listener, and also sends
 * count-update requests whose results are only logged. Every list call builds a route string and
 * passes it to makeRequest. makeRequest sends an asynchronous GET and reports either the converted
 * list or one of two failure codes. Listener callbacks are always posted through onUiThread.
 */
package app.beldelia.vijayvideostatus.utils

import android.net.Uri
import app.beldelia.vijayvideostatus.data.LocalVideo
import sh.fearless.hiper.Hiper
import sh.fearless.util.debug
import sh.fearless.util.onUiThread

object Api {
    /**
     * One shared client, switched to async mode, sends every request in this object.
     */
    val hiper = Hiper.getInstance().async()

    interface Listener {
        fun onSuccess(localVideos: List<LocalVideo>)
        fun onFailure(status: Int)
    }

    /**
     * Failure codes passed to Listener.onFailure. 901 comes from the catch_ handler. 902 comes
     * from a rejected response, or from a body that cannot be read or converted.
     */
    const val TAG_NETWORK_FAILURE = 901
    const val TAG_SERVER_FAILURE = 902

    private fun makeRequest(route: String, listener: Listener) {
        val url = "https://www.videostatus.example/api/v1/vstatus/" + route + "?key=YOUR_API_KEY"

        hiper.get(url.withHost()).resolve {
            // An unreadable or unparsable body counts as a server failure
            try {
                // A null body makes this !! throw, and the catch below reports that as
                // TAG_SERVER_FAILURE.
                val resp = it.text!!
                val videos = LocalVideo.convert(resp)
                onUiThread {
                    listener.onSuccess(videos)
                }
            } catch (e: Exception) {
                onUiThread {
                    listener.onFailure(TAG_SERVER_FAILURE)
                }
            }
        }.reject {
            onUiThread {
                listener.onFailure(TAG_SERVER_FAILURE)
            }
        }.catch_ {
            onUiThread {
                listener.onFailure(TAG_NETWORK_FAILURE)
            }
        }.execute()
    }

    fun randomVideos(listener: Listener) {
        makeRequest("random", listener)
    }

    /**
     * The page number is the last path segment, so page 3 requests popular/3.
     */
    fun popularVideos(pageNum: Int, listener: Listener) {
        makeRequest("popular/$pageNum", listener)
    }

    fun recentVideos(pageNum: Int, listener: Listener) {
        makeRequest("recent/$pageNum", listener)
    }

    fun celebVideos(pageNum: Int, celeb: String, listener: Listener) {
        makeRequest("category/$celeb/$pageNum", listener)
    }

    fun searchVideos(pageNum: Int, query: String, listener: Listener) {
        // The query is URI-encoded so spaces and slashes stay inside one path segment. For
        // example, "a b" on page 2 becomes search/a%20b/2.
        makeRequest("search/${Uri.encode(query)}/$pageNum", listener)
    }

    /**
     * Has no listener. Resolved and rejected results only go to debug, and the catch_ handler does
     * nothing. The same pattern is used for the view and download counts below.
     */
    fun updateShareCount(videoId: String) {
        val url = "https://www.videostatus.example/api/v1/vidstatus/update/share_count/" + videoId + "?key=YOUR_API_KEY"
        hiper.get(url.withHost()).resolve {
            debug(it)
        }.reject {
            debug(it)
        }.catch_ {
        }.execute()
    }

    fun updateViewCount(videoId: String) {
        val url = "https://www.videostatus.example/api/v1/vidstatus/update/view_count/" + videoId + "?key=YOUR_API_KEY"
        hiper.get(url.withHost()).resolve {
            debug(it)
        }.reject {
            debug(it)
        }.catch_ {
        }.execute()
    }

    fun updateDownloadCount(videoId: String) {
        val url = "https://www.videostatus.example/api/v1/vidstatus/update/download_count/" + videoId + "?key=YOUR_API_KEY"
        hiper.get(url.withHost()).resolve {
            debug(it)
        }.reject {
            debug(it)
        }.catch_ {
        }.execute()
    }
}
