/*
 * Immutable push settings; every field has a default, so callers may name only the ones they
 * change.
 */
package de.brasatra.hdsky.model

data class TorrentPushOptions(
    val savePath: String = "",
    val category: String = "",
    val tags: String = "",
    val downloadLimitKbps: Long = 0L,
    val uploadLimitKbps: Long = 0L,
    val paused: Boolean = false,
)
