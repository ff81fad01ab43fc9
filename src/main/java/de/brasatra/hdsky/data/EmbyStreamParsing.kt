/*
 * Converts a JSON array of stream objects into EmbyMediaStreamInfo values in array order, reading
 * every field with opt getters so absent keys yield defaults instead of exceptions.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import org.json.JSONArray

fun parseEmbyStreams(array: JSONArray?): List<EmbyMediaStreamInfo> {
    val result = mutableListOf<EmbyMediaStreamInfo>()
    // A null array yields an empty list, not null.
    if (array == null) return result
    for (i in 0 until array.length()) {
        // Elements that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        val stream = array.optJSONObject(i) ?: continue
        result.add(
            EmbyMediaStreamInfo(
                index = stream.optInt("Index", -1),
                type = stream.optString("Type"),
                codec = stream.optString("Codec"),
                profile = stream.optString("Profile"),
                title = stream.optString("Title"),
                language = stream.optString("Language"),
                displayTitle = stream.optString("DisplayTitle"),
                width = stream.optInt("Width"),
                height = stream.optInt("Height"),
                bitrate = stream.optInt("BitRate"),
                frameRate = stream.optDouble("RealFrameRate", stream.optDouble("AverageFrameRate", 0.0)).toFloat(),
                channels = stream.optInt("Channels"),
                channelLayout = stream.optString("ChannelLayout"),
                videoRange = stream.optString("VideoRange"),
                videoRangeType = stream.optString("VideoRangeType"),
                colorTransfer = stream.optString("ColorTransfer"),
                isDefault = stream.optBoolean("IsDefault"),
                isForced = stream.optBoolean("IsForced"),
                isExternal = stream.optBoolean("IsExternal"),
            ),
        )
    }
    return result
}
