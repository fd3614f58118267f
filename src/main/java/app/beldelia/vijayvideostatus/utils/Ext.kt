/*
 * Extension helpers used across the app: two non-cancelable alert dialogs for network and server
 * failures, a URL host override, slug and title-case string helpers, and filters that pick a
 * video's formats by container name.
 */
package app.beldelia.vijayvideostatus.utils

import android.content.Context
import app.beldelia.vijayvideostatus.data.Video
import app.beldelia.vijayvideostatus.data.VideoFormat
import java.util.Locale
import sh.fearless.util.newDialog

fun Context.showNetworkError(dismiss: () -> Unit) {
    newDialog()
        .withTitle("Network Error!")
        .withMessage("A network error occurred, please check your internet connection.")
        .withCancelable(false)
        .withPositiveButton("Got it!") { d ->
            dismiss()
            d.dismiss()
        }
        .show()
}

fun Context.showServerError(dismiss: () -> Unit) {
    newDialog()
        .withTitle("Server Maintenance!")
        .withMessage("Sorry for the inconvenience, we doing some work to improve the server performance. Please check back in few hours.")
        .withCancelable(false)
        .withPositiveButton("Got it!") { d ->
            dismiss()
            d.dismiss()
        }
        .show()
}

/**
 * The URL with its scheme and host swapped for the system property "vijayvideostatus.host" when that
 * is set (runs and tests point it at the stub server), else the URL as it is.
 */
fun String.withHost(): String =
    System.getProperty("vijayvideostatus.host")?.let { replaceFirst("^https?://[^/]+".toRegex(), it) } ?: this

/**
 * Non-alphanumerics become spaces, then spaces become hyphens and hyphen runs collapse: "Hi,
 * you!\nX" becomes "hi  you  x", then "hi-you-x"; a leading symbol as in "!a" leaves a leading
 * hyphen, "-a".
 */
fun String.toSlug(): String {
    return this.lowercase(Locale.ROOT).replace("\n", " ").replace("[^a-z\\d\\s]".toRegex(), " ").split(" ").joinToString("-").replace("-+".toRegex(), "-")
}

/**
 * Splits on single spaces only, so repeated spaces survive as empty pieces, and only the first
 * character of each piece is uppercased.
 */
fun String.capitalizeWords(): String = split(" ").joinToString(" ") { it.capitalize(Locale.ROOT) }

fun Video.getMp3(): List<VideoFormat> {
    val list = ArrayList<VideoFormat>()
    formats.forEach {
        // Exact, case-sensitive match; formats keep their original order and the result is empty
        // when none match.
        if (it.format == "mp3") {
            list.add(it)
        }
    }

    return list
}

fun Video.getMp4(): List<VideoFormat> {
    val list = ArrayList<VideoFormat>()
    formats.forEach {
        if (it.format == "mp4") {
            list.add(it)
        }
    }

    return list
}
