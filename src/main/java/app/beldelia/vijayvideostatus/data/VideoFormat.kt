/*
 * Immutable data class of four strings; even size is kept as text.
 */
package app.beldelia.vijayvideostatus.data

data class VideoFormat(
    val token: String,
    val format: String,
    val quality: String,
    val size: String
)
