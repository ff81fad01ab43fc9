/*
 * Holds one playback option as an immutable value; only url, mediaSourceId and method must be
 * given, and every other field falls back to an empty string, zero, false, an empty list or null.
 */
package de.brasatra.hdsky.model

/**
 * Because this is a data class, copy() can replace one field, such as compatibilityScore, and keep
 * the rest.
 */
data class EmbyPlaybackVariant(
    val url: String,
    val mediaSourceId: String,
    val liveStreamId: String = "",
    val method: EmbyPlayMethod,
    val name: String = "",
    val container: String = "",
    val sourceBitrate: Int = 0,
    val streams: List<EmbyMediaStreamInfo> = emptyList(),
    val description: String = "",
    val sourcePath: String = "",
    val metadataOnly: Boolean = false,
    val compatibilityScore: Int = 0,
    val compatibilityNote: String = "",
    val item: EmbyMediaItem? = null,
    val playSessionId: String = "",
    val markers: List<EmbyPlaybackMarker> = emptyList(),
    val discIndex: EmbyDiscIndex? = null,
)
