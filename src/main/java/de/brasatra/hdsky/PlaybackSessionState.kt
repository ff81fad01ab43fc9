package de.brasatra.hdsky

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * What the player reports to the media session and notification: the item, where playback stands,
 * and whether a next or previous item exists.
 */
data class PlaybackSessionState(
    val item: EmbyMediaItem,
    val positionMs: Long,
    val durationMs: Long,
    val isPlaying: Boolean,
    val playbackRate: Float,
    val hasNext: Boolean,
    val hasPrevious: Boolean,
)
