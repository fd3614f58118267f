/*
 * Shows recent videos in a two-column staggered grid, fetching them one page at a time from
 * Api.recentVideos. onCreateView wires up the list, a bottom-of-list scroll listener and a
 * pull-to-refresh listener, then requests page 1. Every fetch goes through loadVideos, which
 * appends results and advances the page. The fields isUpdating, pageNum and isNextPageExist are
 * shared between those listeners and the Api callbacks: they block overlapping requests and stop
 * loading once a page comes back empty. After each successful page, each new video id is looked up
 * in the background and the result is stored in YouTubeDL.directUrls.
 */
package app.beldelia.vijayvideostatus.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.beldelia.vijayvideostatus.R
import app.beldelia.vijayvideostatus.adapters.VideoListAdapter
import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.utils.Api
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import app.beldelia.vijayvideostatus.utils.showNetworkError
import app.beldelia.vijayvideostatus.utils.showServerError
import sh.fearless.util.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecentFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: VideoListAdapter
    private lateinit var swipeLayout: SwipeRefreshLayout

    lateinit var yt: YouTubeDL

    /**
     * Backing list shared with the adapter; every change here is followed by a matching notify
     * call so the two stay in step.
     */
    private val videos = ArrayList<LocalVideo>()

    private lateinit var progressBar: ProgressBar
    private lateinit var initProgressBar: ProgressBar

    /**
     * Set from the start of a request until its success or failure callback; while it is set, the
     * scroll listener starts no new load.
     */
    private var isUpdating = false
    /**
     * Next page to request, starting at 1. It is only incremented on success, so a failed page is
     * requested again on the next trigger.
     */
    private var pageNum = 1
    /**
     * Cleared when a page returns no items, which stops scroll-triggered loads until a refresh
     * sets it again.
     */
    private var isNextPageExist = true

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recent, container, false)

        yt = YouTubeDL(requireContext())

        adapter = VideoListAdapter(requireContext(), videos)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = adapter

        swipeLayout = view.findViewById(R.id.swipeLayout)

        progressBar = view.findViewById(R.id.progressBar)
        initProgressBar = view.findViewById(R.id.initProgressBar)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(1) returning false means the list is at its bottom, so a
                // load starts only once scrolling has come to rest there.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!isUpdating && isNextPageExist) {
                        loadVideos()
                    }
                }
            }
        })

        swipeLayout.setOnRefreshListener {
            // Refresh drops all loaded items and restarts at page 1, with the adapter told about
            // the full clear before the new page inserts its range.
            videos.clear()
            adapter.notifyDataSetChanged()

            pageNum = 1
            isNextPageExist = true
            loadVideos()
        }

        loadVideos()

        return view
    }

    private fun loadVideos() {
        isUpdating = true

        // Page 1 uses the full-screen initProgressBar and later pages use the bottom progressBar;
        // both callbacks repeat this check before pageNum changes, so they hide the same bar that
        // was shown.
        if (pageNum == 1) {
            initProgressBar.visibility = View.VISIBLE
        } else {
            Handler(Looper.getMainLooper()).postDelayed(
                { recyclerView.scrollToPosition(adapter.itemCount - 1) }, 1
            )
            progressBar.visibility = View.VISIBLE
        }

        Api.recentVideos(pageNum, object : Api.Listener {
            override fun onSuccess(localVideos: List<LocalVideo>) {
                if (localVideos.isEmpty()) {
                    isNextPageExist = false
                } else {
                    // posStart is the size before appending: 20 items plus 10 new ones gives
                    // notifyItemRangeInserted(20, 10), covering indices 20 to 29.
                    val posStart = videos.size
                    videos.addAll(localVideos)
                    adapter.notifyItemRangeInserted(posStart, localVideos.size)
                }

                if (pageNum == 1) {
                    initProgressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.INVISIBLE
                }

                pageNum++
                isUpdating = false
                swipeLayout.isRefreshing = false

                // Resolve and cache the direct stream URL of each new video in the background
                localVideos.forEach {
                    // Each coroutine runs in a fresh scope that is not tied to the fragment, so
                    // lookups keep running after its view is destroyed.
                    CoroutineScope(Dispatchers.IO).launch {
                        // Failed lookups are also stored, so any id already in directUrls, resolved
                        // or not, is never fetched again.
                        if (YouTubeDL.directUrls.containsKey(it.videoId)) return@launch
                        val streamUrl = yt.getDirectUrl(yt.getVideo(it.videoId))

                        if (streamUrl != null) {
                            debug(streamUrl)
                            YouTubeDL.directUrls[it.videoId] = streamUrl
                        } else {
                            YouTubeDL.directUrls[it.videoId] = "null"
                        }
                    }
                }
            }

            // Only the two known status tags show a message; any other status just hides the
            // progress indicators.
            override fun onFailure(status: Int) {
                when (status) {
                    Api.TAG_NETWORK_FAILURE -> context?.showNetworkError { }
                    Api.TAG_SERVER_FAILURE -> context?.showServerError { }
                }
                if (pageNum == 1) {
                    initProgressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.INVISIBLE
                }
                isUpdating = false
                swipeLayout.isRefreshing = false
            }
        })
    }
}
