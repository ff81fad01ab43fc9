/*
 * One playback report tying an item and source to an event and position.
 */
package de.brasatra.hdsky.model

/**
 * Stream indexes default to -1 and playback rate to 1f when not given.
 */
data class EmbyPlaybackEvent(
    val item: EmbyMediaItem,
    val source: EmbyPlaybackSource,
    val name: EmbyPlaybackEventName,
    val positionMs: Long,
    val durationMs: Long,
    val isPaused: Boolean = false,
    val audioStreamIndex: Int = -1,
    val subtitleStreamIndex: Int = -1,
    val playbackRate: Float = 1f
)
