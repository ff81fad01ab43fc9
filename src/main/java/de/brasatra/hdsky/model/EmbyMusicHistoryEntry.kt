package de.brasatra.hdsky.model

/**
 * A history entry for an Emby Music track.
 */
data class EmbyMusicHistoryEntry(
    val item: EmbyMediaItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val lastPlayedAt: Long = 0L
)
