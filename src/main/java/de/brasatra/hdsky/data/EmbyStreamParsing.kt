package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import org.json.JSONArray

fun parseEmbyStreams(array: JSONArray?): List<EmbyMediaStreamInfo> {
    val result = mutableListOf<EmbyMediaStreamInfo>()
    if (array == null) return result
    for (i in 0 until array.length()) {
        val obj = array.optJSONObject(i) ?: continue
        result.add(
            EmbyMediaStreamInfo(
                index = obj.optInt("Index", -1),
                type = obj.optString("Type"),
                codec = obj.optString("Codec"),
                profile = obj.optString("Profile"),
                title = obj.optString("Title"),
                language = obj.optString("Language"),
                displayTitle = obj.optString("DisplayTitle"),
                width = obj.optInt("Width"),
                height = obj.optInt("Height"),
                bitrate = obj.optInt("BitRate"),
                frameRate = obj.optDouble("RealFrameRate", obj.optDouble("AverageFrameRate", 0.0)).toFloat(),
                channels = obj.optInt("Channels"),
                channelLayout = obj.optString("ChannelLayout"),
                videoRange = obj.optString("VideoRange"),
                videoRangeType = obj.optString("VideoRangeType"),
                colorTransfer = obj.optString("ColorTransfer"),
                isDefault = obj.optBoolean("IsDefault"),
                isForced = obj.optBoolean("IsForced"),
                isExternal = obj.optBoolean("IsExternal"),
            ),
        )
    }
    return result
}
