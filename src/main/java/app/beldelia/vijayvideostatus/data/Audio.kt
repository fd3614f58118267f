/*
 * Immutable value class that pairs an integer bitrate with a URL string.
 */
package app.beldelia.vijayvideostatus.data

data class Audio(
    val bitrate: Int,
    val url: String
)
