/*
 * Holds parsed lyric lines or an error message; both default to empty.
 */
package de.brasatra.hdsky.model

data class EmbyMusicLyrics(
    val lines: List<EmbyLyricLine> = emptyList(),
    val error: String? = null
)
