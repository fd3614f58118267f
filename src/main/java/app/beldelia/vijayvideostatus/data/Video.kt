/*
 * Groups a title and video id with their list of VideoFormat entries.
 */
package app.beldelia.vijayvideostatus.data

data class Video(
    val title: String,
    val videoId: String,
    val formats: List<VideoFormat>
)
