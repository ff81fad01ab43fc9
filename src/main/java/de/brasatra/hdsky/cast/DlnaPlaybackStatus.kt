package de.brasatra.hdsky.cast

/**
 * A renderer's transport state and position. durationMs is 0 when the renderer does not know it.
 */
data class DlnaPlaybackStatus(
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long
)
