/*
 * Describes one indexed disc playlist: its duration, chapter and angle counts, cache state, stream
 * URL and size, tracks and native seek points.
 */
package de.brasatra.hdsky.model

/**
 * As a data class, equality and hashing compare nativeSeekPoints by array reference, not by its
 * contents.
 */
data class EmbyDiscIndex(
    val playlist: Int,
    val titleIndex: Int = 0,
    val durationMs: Long = 0L,
    val chapterCount: Int = 0,
    val angleCount: Int = 0,
    val cached: Boolean = false,
    val streamUrl: String = "",
    val streamBytes: Long = 0L,
    val tracks: List<EmbyDiscTrack> = emptyList(),
    val nativeSeekPoints: LongArray = LongArray(0),
    val nativeCacheSafe: Boolean = false,
)
