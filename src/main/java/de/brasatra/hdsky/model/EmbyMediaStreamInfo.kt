package de.brasatra.hdsky.model

/**
 * A single media stream (audio / subtitle / video).
 */
data class EmbyMediaStreamInfo(
    val index: Int = -1,
    val type: String = "",
    val codec: String = "",
    val profile: String = "",
    val title: String = "",
    val language: String = "",
    val displayTitle: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val bitrate: Int = 0,
    val frameRate: Float = 0f,
    val channels: Int = 0,
    val channelLayout: String = "",
    val videoRange: String = "",
    val videoRangeType: String = "",
    val colorTransfer: String = "",
    val isDefault: Boolean = false,
    val isForced: Boolean = false,
    val isExternal: Boolean = false
)
