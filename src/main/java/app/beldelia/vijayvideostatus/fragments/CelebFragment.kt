/*
 * Shows a two-column staggered grid of videos fetched page by page from Api.celebVideos, appending
 * each page to the videos list that VideoListAdapter renders. onCreateView wires the views and
 * starts the first load, and reaching the bottom of the list or pulling to refresh calls
 * loadVideos again. The pageNum, isUpdating and isNextPageExist fields decide which page is
 * requested and keep scroll-triggered loads from overlapping or running past the last page. After
 * each page arrives, one background coroutine per video resolves a direct URL through YouTubeDL
 * and stores it in the shared YouTubeDL.directUrls map.
 */
package app.beldelia.vijayvideostatus.fragments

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

class CelebFragment : Fragment() {

    /**
     * Passed to VideoListAdapter at creation and afterwards only changed in place, each change
     * followed by a matching notify call.
     */
    private val videos = arrayListOf<LocalVideo>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var initProgressBar: ProgressBar
    /**
     * Next page to request; it starts at 1, advances only on a successful response and is reset to
     * 1 on refresh.
     */
    private var pageNum: Int = 1
    /**
     * True while a request is in flight, so the scroll listener won't start another load.
     */
    private var isUpdating = false
    /**
     * Set false when a page comes back empty, which stops scroll loading until a refresh.
     */
    private var isNextPageExist = true

    private lateinit var adapter: VideoListAdapter
    lateinit var yt: YouTubeDL
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_recent, container, false)
        yt = YouTubeDL(requireContext())
        adapter = VideoListAdapter(requireContext(), videos)

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = adapter

        swipeLayout = v.findViewById(R.id.swipeLayout)
        progressBar = v.findViewById(R.id.progressBar)
        initProgressBar = v.findViewById(R.id.initProgressBar)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A false canScrollVertically(1) means the list sits at its bottom edge; loading
                // waits for the idle state so one fling triggers one request.
                if (!recyclerView.canScrollVertically(1)) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!isUpdating && isNextPageExist) loadVideos()
                    }
                }
            }
        })

        swipeLayout.setOnRefreshListener {
            // Refresh empties the list and restarts at page 1, so the full-screen spinner is used,
            // and paging is enabled again.
            videos.clear()
            adapter.notifyDataSetChanged()
            pageNum = 1
            isNextPageExist = true
            loadVideos()
        }

        loadVideos()

        return v
    }

    /**
     * Shows the full-screen spinner for page 1 or the bottom spinner for later pages, then
     * requests pageNum; the callbacks hide that spinner and clear the busy flags.
     */
    private fun loadVideos() {
        isUpdating = true
        if (pageNum == 1) initProgressBar.visibility = View.VISIBLE else {
            // Posted to the main looper with a 1 ms delay, so the jump to the last item runs after
            // this call returns.
            Handler(Looper.getMainLooper()).postDelayed({
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }, 1)
            progressBar.visibility = View.VISIBLE
        }
        Api.celebVideos(
            pageNum,
            "Vijay",
            object : Api.Listener {
                override fun onSuccess(localVideos: List<LocalVideo>) {
                    if (localVideos.isEmpty()) {
                        isNextPageExist = false
                    } else {
                        // The start index is taken before appending, e.g. 20 existing items plus
                        // 10 new ones gives notifyItemRangeInserted(20, 10).
                        val size = videos.size
                        localVideos.forEach {
                            videos.add(it)
                        }
                        adapter.notifyItemRangeInserted(size, localVideos.size)
                    }
                    // Checked before pageNum++ below, so it hides the same spinner that loadVideos
                    // showed for this page.
                    if (pageNum == 1) initProgressBar.visibility = View.GONE else progressBar.visibility =
                        View.INVISIBLE
                    // Advanced even on an empty page; isNextPageExist is what stops further
                    // requests.
                    pageNum++
                    isUpdating = false
                    swipeLayout.isRefreshing = false
                    // Resolve and cache direct URLs in the background
                    localVideos.forEach {video ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // Any stored entry, including the "null" string written when no URL is
                            // found, marks the id as already attempted, so it is skipped.
                            if (YouTubeDL.directUrls.containsKey(video.videoId)) return@launch
                            val url = yt.getDirectUrl(yt.getVideo(video.videoId))
                            if (url != null) {
                                debug(url)
                                YouTubeDL.directUrls[video.videoId] = url
                            }
                            else YouTubeDL.directUrls[video.videoId] = "null"
                        }
                    }
                }

                // Other status values show no dialog but still reset the spinner and flags;
                // pageNum is left unchanged, so the next load asks for the same page.
                override fun onFailure(status: Int) {
                    when(status) {
                        Api.TAG_NETWORK_FAILURE -> {
                            context?.showNetworkError {}
                        }
                        Api.TAG_SERVER_FAILURE -> {
                            context?.showServerError {}
                        }
                    }

                    if (pageNum == 1) initProgressBar.visibility = View.GONE else progressBar.visibility =
                        View.INVISIBLE
                    isUpdating = false
                    swipeLayout.isRefreshing = false
                }
            })
    }

}
