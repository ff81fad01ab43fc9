package de.brasatra.hdsky.model

/** A watch-history entry. */
data class EmbyHistoryEntry(
    val item: EmbyMediaItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    /** Time of the last play; 0 if unknown. */
    val lastPlayedAt: Long = 0L,
)
