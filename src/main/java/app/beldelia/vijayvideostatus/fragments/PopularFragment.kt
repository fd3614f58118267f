/*
 * Shows popular videos in a two-column staggered grid, fetched page by page. A page loads when the
 * list reaches its bottom, and pull-to-refresh reloads from page 1. loadVideos is the single
 * loader: it sets isUpdating, shows one of two progress bars depending on pageNum, and requests
 * that page from Api.popularVideos. On success it appends the results and advances pageNum; on
 * failure it shows an error. After each successful page, a background coroutine per video resolves
 * a direct URL through YouTubeDL and caches it in the shared YouTubeDL.directUrls map.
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
import app.beldelia.vijayvideostatus.utils.showNetworkError
import app.beldelia.vijayvideostatus.utils.showServerError
import app.beldelia.vijayvideostatus.utils.YouTubeDL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.fearless.util.debug

class PopularFragment : Fragment() {
    private lateinit var adapter: VideoListAdapter
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var initProgressBar: ProgressBar
    /**
     * isUpdating blocks a second scroll-triggered load while one is running. isNextPageExist
     * becomes false once a page comes back empty, which stops paging until the next refresh.
     */
    private var isUpdating = false
    private var isNextPageExist = true
    /**
     * pageNum is the next page to request. It only advances after a successful response, so a
     * failed page is requested again with the same number.
     */
    private var pageNum = 1
    private val videos = arrayListOf<LocalVideo>()

    lateinit var yt: YouTubeDL

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_popular, container, false)

        yt = YouTubeDL(requireContext())

        //recycler view
        adapter = VideoListAdapter(requireContext(), videos)
        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = StaggeredGridLayoutManager(
            2,
            StaggeredGridLayoutManager.VERTICAL
        )
        recyclerView.adapter = adapter

        //swipe layout
        swipeLayout = v.findViewById(R.id.swipeLayout)
        progressBar = v.findViewById(R.id.progressBar)
        initProgressBar = v.findViewById(R.id.initProgressBar)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Loads more only when all of these hold: the list cannot scroll further down
                // (direction 1), scrolling has stopped, no load is running, and the last page was
                // not empty.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE
                    && !isUpdating && isNextPageExist
                ) {
                    loadVideos()
                }
            }
        })

        swipeLayout.setOnRefreshListener {
            //cleaning videos
            videos.clear()
            adapter.notifyDataSetChanged()
            // Page 1 makes loadVideos show the full-screen initProgressBar instead of the bottom
            // one, and paging is enabled again.
            pageNum = 1
            isNextPageExist = true

            loadVideos()
        }

        loadVideos()
        return v
    }

    //load videos
    private fun loadVideos() {
        isUpdating = true

        if (pageNum == 1) {
            initProgressBar.visibility = View.VISIBLE
        } else {
            // The scroll to the last loaded item is posted to the main looper with a 1 ms delay
            // instead of running at once.
            Handler(Looper.getMainLooper()).postDelayed({
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }, 1)

            progressBar.visibility = View.VISIBLE
        }

        Api.popularVideos(pageNum, object : Api.Listener {
            override fun onSuccess(localVideos: List<LocalVideo>) {
                // An empty page ends paging, but pageNum is still incremented below.
                if (localVideos.isEmpty()) {
                    //no more next page
                    isNextPageExist = false
                } else {
                    //has next page
                    val lastSize = videos.size

                    videos.addAll(localVideos)
                    // lastSize is read before addAll so the notification starts at the first new
                    // item. For example, with 20 videos and a page of 10, positions 20 through 29
                    // are reported.
                    adapter.notifyItemRangeInserted(lastSize, localVideos.size)
                }

                // pageNum is checked before it is incremented, so the bar hidden here is the same
                // one loadVideos showed.
                if (pageNum == 1) {
                    initProgressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.INVISIBLE
                }

                //increase page num
                pageNum++

                isUpdating = false
                // Clears the pull-to-refresh spinner whether the load came from a refresh or from
                // paging.
                swipeLayout.isRefreshing = false

                //downloading url
                for (video in localVideos) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Videos already present in the map, including failed ones, are not
                        // resolved again.
                        if (YouTubeDL.directUrls.containsKey(video.videoId)) {
                            return@launch
                        }

                        val info = yt.getVideo(video.videoId)
                        val directUrl = yt.getDirectUrl(info)

                        if (directUrl != null) {
                            debug(directUrl)
                            YouTubeDL.directUrls[video.videoId] = directUrl
                        } else {
                            // When no direct URL is found, the string "null" is stored as the
                            // value. The key check above then skips that video on later pages.
                            YouTubeDL.directUrls[video.videoId] = "null"
                        }
                    }
                }
            }

            override fun onFailure(status: Int) {
                // Any other status shows no message, but the loading state is still reset below.
                when (status) {
                    Api.TAG_NETWORK_FAILURE -> {
                        context?.showNetworkError {}
                    }
                    Api.TAG_SERVER_FAILURE -> {
                        context?.showServerError {}
                    }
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
