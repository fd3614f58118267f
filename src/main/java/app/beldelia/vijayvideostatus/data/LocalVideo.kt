/*
 * Turns a JSON array of objects into LocalVideo values by mapping snake_case keys such as
 * download_count onto the constructor parameters in order. The fields expire and info are never
 * read from JSON, so they keep their defaults; because they are var, they can be set after
 * parsing.
 */
package app.beldelia.vijayvideostatus.data

import org.json.JSONArray
import org.json.JSONObject

data class LocalVideo(
    val category : String,
    val downloadCount: Int,
    val id: Int,
    val shareCount: Int,
    val tags: String,
    val thumb: String,
    val title: String,
    val videoId: String,
    val viewCount: Int,
    var expire: Int = 0,
    var info: String = ""
) {
    companion object{
        fun convert(jsonString: String): List<LocalVideo> {

            val result = mutableListOf<LocalVideo>()
            // If the text is not a JSON array, this constructor throws JSONException.
            val array = JSONArray(jsonString)
            val len = array.length()
            // For an empty array, the loop is skipped and an empty list is returned.
            if (len > 0) {
                for (i in 0 until len) {
                    // Parsing json object
                    val obj : JSONObject = array.getJSONObject(i)
                    // A missing key here throws JSONException, so one bad element aborts the whole
                    // parse.
                    val category : String = obj.getString("category")
                    val downloadCount : Int = obj.getInt("download_count")
                    val id : Int = obj.getInt("id")
                    val shareCount : Int = obj.getInt("share_count")
                    val tags : String = obj.getString("tags")
                    val thumb : String = obj.getString("thumb")
                    val title : String = obj.getString("title")
                    val videoId : String = obj.getString("video_id")
                    val viewCount : Int = obj.getInt("view_count")

                    result.add(LocalVideo(category,downloadCount,id, shareCount, tags, thumb, title, videoId, viewCount))
                }
            }
            return result
        }
    }

}
