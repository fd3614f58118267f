/*
 * Feeds a RecyclerView from a list it only reads. onBindViewHolder does three things for an item:
 * it sets the title, starts an asynchronous fetch of the thumbnail through Api.hiper, and sets a
 * click listener that starts PlayerActivity with every field of the video as an extra. The
 * thumbnail is decoded on the request's own thread and then posted to the main thread. There, the
 * view's tag decides whether the bitmap is still wanted.
 */
package app.beldelia.vijayvideostatus.adapters

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.beldelia.vijayvideostatus.R
import app.beldelia.vijayvideostatus.activities.PlayerActivity
import app.beldelia.vijayvideostatus.data.LocalVideo
import app.beldelia.vijayvideostatus.utils.Api
import sh.fearless.util.onUiThread

/**
 * Shows the fragment's own list, which the fragment fills and notifies: each item the video's
 * thumbnail and title. Tapping one opens it in PlayerActivity.
 */
class VideoListAdapter(private val context: Context, private val videos: List<LocalVideo>) :
    RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbView: ImageView = view.findViewById(R.id.thumbView)
        val titleView: TextView = view.findViewById(R.id.titleView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false))

    override fun getItemCount() = videos.size

    /**
     * A holder may be rebound many times, so this method sets every view and the listener on each
     * bind and carries nothing over from the previous video.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = videos[position]
        holder.titleView.text = video.title
        // A recycled view may be bound again before its last thumbnail arrives: the tag tells
        // which thumbnail it wants now.
        holder.thumbView.setImageDrawable(null)
        holder.thumbView.tag = video.thumb
        // No reject or catch callback is set, so an error reply or a failed fetch leaves the
        // cleared view blank. A reply without a stream decodes to a null bitmap.
        Api.hiper.get(video.thumb, true).resolve { res ->
            val bitmap = res.stream?.use { BitmapFactory.decodeStream(it) }
            // Views may be touched only on the main thread, so the tag check runs after posting. A
            // bind that happened in the meantime wins.
            onUiThread {
                if (holder.thumbView.tag == video.thumb) holder.thumbView.setImageBitmap(bitmap)
            }
        }.execute()

        // The listener is set anew on each bind, so a recycled row opens the video now bound to
        // it, not the one it showed before.
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra("category", video.category)
                    .putExtra("downloadCount", video.downloadCount)
                    .putExtra("id", video.id)
                    .putExtra("shareCount", video.shareCount)
                    .putExtra("tags", video.tags)
                    .putExtra("thumb", video.thumb)
                    .putExtra("title", video.title)
                    .putExtra("videoId", video.videoId)
                    .putExtra("viewCount", video.viewCount)
            )
        }
    }
}
