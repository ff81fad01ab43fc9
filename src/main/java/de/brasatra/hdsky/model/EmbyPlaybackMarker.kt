/*
 * Pairs a marker type with its start in milliseconds, plus an optional name and image.
 */
package de.brasatra.hdsky.model

data class EmbyPlaybackMarker(
    val type: String,
    val startMs: Long,
    val name: String = "",
    val imageUrl: String = ""
)
