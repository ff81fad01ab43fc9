/*
 * Failed-playback record keeping the item, source, position, duration and a reason text.
 */
package de.brasatra.hdsky.model

data class EmbyPlaybackFailure(
    val item: EmbyMediaItem,
    val source: EmbyPlaybackSource,
    val positionMs: Long,
    val durationMs: Long,
    val reason: String
)
