/*
 * Fetches a video's info from YouTube's get_video_info endpoint through Api.hiper, parses the
 * URL-encoded player response in the body, and reports the result to a Listener on the UI thread.
 * getInfo returns a JSON string with a fallback URL, its expire value, the lowest-bitrate audio
 * URL and one URL per distinct quality label. Parse errors and rejected requests report
 * TAG_SERVER_FAILURE; transport errors report TAG_NETWORK_FAILURE.
 */
package app.beldelia.vijayvideostatus.sandbox

import android.net.UrlQuerySanitizer
import app.beldelia.vijayvideostatus.data.Audio
import app.beldelia.vijayvideostatus.utils.Api
import app.beldelia.vijayvideostatus.utils.withHost
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import sh.fearless.util.onUiThread

class LocalYouTubeDL {

  companion object {

    /**
     * True only once expire, in epoch seconds, is at least 60 seconds past: with now at 1000 s,
     * 940 is expired but 941 is not.
     */
    fun isExpired(expire: Int): Boolean =
      expire <= (((System.currentTimeMillis()) / 1000) - 60)


    /**
     * Counts of 1000 and up are shown in thousands with one decimal, rounded half-even, so 1250
     * becomes 1.25 and then "1.2k".
     */
    fun formatCount(count: Int): String = if (
      count < 1000
    ) count.toString() else "${
      BigDecimal((count / 1000f).toDouble())
        .setScale(1, RoundingMode.HALF_EVEN)
    }k"

  }


  /**
   * Unregistered parameters must be allowed, or getValue("expire") would find nothing; parseUrl
   * replaces this shared instance's values on each call.
   */
  private val sanitizer = UrlQuerySanitizer().apply {
    allowUnregisteredParamaters = true
  }


  fun getInfo(
    videoId: String,
    listener: Listener
  ) {

    val json = JSONObject()

    Api.hiper
      .get("https://www.youtube.com/get_video_info?video_id=$videoId".withHost())
      .resolve {
        try {

          // The player response is a URL-encoded JSON value inside the query-string body
          val metaString = it.text!!.split("player_response=")[1].split("&")[0]
          val meta = JSONObject(URLDecoder.decode(metaString, "UTF-8"))

          val streamingData = meta.getJSONObject("streamingData")

          val formats = streamingData.getJSONArray("formats")
          val adaptiveFormats = streamingData.getJSONArray("adaptiveFormats")

          // The last progressive format supplies the fallback; if its URL lacks expire, toLong
          // throws and the failure listener gets TAG_SERVER_FAILURE.
          val fallback = formats.getJSONObject(formats.length() - 1).getString("url")
          sanitizer.parseUrl(fallback)
          val expire = sanitizer.getValue("expire").toLong()

          val audios = arrayListOf<Audio>()
          val qualities = arrayListOf<String>()
          val qualitiesObject = JSONArray()
          json.put("fallback", fallback)
          json.put("expire", expire)


          if (adaptiveFormats.length() > 0) {
            for (i in 0 until adaptiveFormats.length()) {

              val format = adaptiveFormats.getJSONObject(i)

              // Entries with a qualityLabel are taken as video; all others become audio
              // candidates.
              if (format.has("qualityLabel")) {

                val qualityLabel = format.getString("qualityLabel")

                // Only the first URL for each label is kept.
                if (qualityLabel !in qualities) {

                  qualities += qualityLabel

                  val quality = JSONObject()
                  quality.put("label", qualityLabel)
                  quality.put("url", format.getString("url"))
                  qualitiesObject.put(quality)
                }
              } else {
                audios += Audio(format.getInt("bitrate"), format.getString("url"))
              }
            }

          }

          // Pick the audio stream with the lowest bitrate
          var audio = audios[0]
          // Only a strictly lower bitrate replaces the pick, so ties keep the earlier entry; an
          // empty list has already thrown at audios[0].
          for (item in audios) {
            if (item.bitrate < audio.bitrate) audio = item
          }

          json.put("audio", audio.url)
          json.put("qualities", qualitiesObject)

          onUiThread {
            listener.onSuccess(json.toString())
          }

        } catch (e: Exception) {
          onUiThread {
            listener.onFailure(Api.TAG_SERVER_FAILURE)
          }
        }
      }.reject {
        onUiThread {
          listener.onFailure(Api.TAG_SERVER_FAILURE)
        }
      }.catch_ {
        onUiThread {
          listener.onFailure(Api.TAG_NETWORK_FAILURE)
        }
      }.execute()

  }

  interface Listener {

    fun onSuccess(info: String)

    fun onFailure(status: Int)

  }

}
