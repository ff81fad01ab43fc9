package de.brasatra.hdsky.model

/**
 * A single line of timestamped or static lyric text.
 */
data class EmbyLyricLine(
    val startMs: Long? = null,
    val endMs: Long? = null,
    val text: String
)
