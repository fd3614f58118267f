/*
 * Shows random videos in a two-column staggered grid. Pages come from Api.randomVideos and are
 * added to the end when the user reaches the bottom or pulls to refresh. loadVideos starts every
 * request: it sets isUpdating and shows a progress bar, and both listener callbacks hide that bar
 * and clear isUpdating and the refresh spinner. After a page arrives, each new video's direct URL
 * is resolved on an IO coroutine and stored in the shared YouTubeDL.directUrls map.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.fearless.util.debug

class RandomStatusFragment : Fragment() {


    /**
     * The adapter is given this same list, so every change to it must be followed by a matching
     * notify call.
     */
    private val videos = ArrayList<LocalVideo>()
    /**
     * Set to false only after a successful load. It decides whether the full-screen
     * initProgressBar or the bottom progressBar is used, so after a failed first load a retry
     * still uses initProgressBar.
     */
    private var isInitLoading = true
    private lateinit var adapter: VideoListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var initProgressBar: ProgressBar
    /**
     * While a request is running, this stops the scroll listener from starting a second one.
     */
    private var isUpdating = false
    lateinit var yt: YouTubeDL


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_random_status, container, false)
        yt = YouTubeDL(requireContext())
        adapter = VideoListAdapter(requireContext(), videos)
        recyclerView = root.findViewById(R.id.recyclerView)
        val staggeredGridLayoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.layoutManager = staggeredGridLayoutManager
        recyclerView.adapter = adapter
        swipeLayout = root.findViewById(R.id.swipeLayout)
        progressBar = root.findViewById(R.id.progressBar)
        initProgressBar = root.findViewById(R.id.initProgressBar)


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)


                // canScrollVertically(1) is false once the list can scroll no further down.
                // Checking only for SCROLL_STATE_IDLE means a single request starts when a fling
                // ends, not many during it.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && !isUpdating) {
                    loadVideos()
                }
            }
        })

        swipeLayout.setOnRefreshListener {
            // The list is emptied and the adapter told before reloading, so the new page is
            // inserted from position 0.
            videos.clear()
            adapter.notifyDataSetChanged()
            loadVideos()
        }

        loadVideos()

        return root
    }


    private fun loadVideos() {
        isUpdating = true
        if (isInitLoading) {
            initProgressBar.visibility = View.VISIBLE
        } else {
            // The scroll is posted to the main looper, so it runs after the current work there,
            // and it moves the list to its last item.
            Handler(Looper.getMainLooper()).postDelayed({
                recyclerView.scrollToPosition(adapter.itemCount - 1)
            }, 1)
            progressBar.visibility = View.VISIBLE
        }

        Api.randomVideos(object : Api.Listener {
            override fun onSuccess(localVideos: List<LocalVideo>) {
                // For example, with 10 items already shown and 8 arriving, the range inserted is
                // positions 10 to 17.
                val prevSize = videos.size
                for (localVideo in localVideos) {
                    videos.add(localVideo)
                }
                adapter.notifyItemRangeInserted(prevSize, localVideos.size)

                if (isInitLoading) {
                    initProgressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.INVISIBLE
                }
                isInitLoading = false
                isUpdating = false
                swipeLayout.isRefreshing = false

                // Resolve each video's direct URL in the background and cache it
                for (localVideo in localVideos) {
                    // One coroutine is launched per video. Results go into the shared map, not
                    // into this fragment's list.
                    CoroutineScope(Dispatchers.IO).launch {
                        // Ids already in directUrls, whether resolved or failed, are not
                        // fetched again.
                        if (YouTubeDL.directUrls.containsKey(localVideo.videoId)) {
                            return@launch
                        } else {
                            val url = yt.getDirectUrl(yt.getVideo(localVideo.videoId))
                            if (url != null) {
                                url.debug()
                                YouTubeDL.directUrls[localVideo.videoId] = url
                            } else {
                                // A failed lookup is stored as the text "null", so that id still
                                // has a key in the map.
                                YouTubeDL.directUrls[localVideo.videoId] = "null"
                            }
                        }
                    }
                }

            }

            override fun onFailure(status: Int) {
                // Any other status shows no message, but the UI state below is still reset.
                when (status) {
                    Api.TAG_NETWORK_FAILURE -> context?.showNetworkError {}
                    Api.TAG_SERVER_FAILURE -> context?.showServerError {}
                }
                if (isInitLoading) {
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
