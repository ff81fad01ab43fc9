package de.brasatra.hdsky.model

/**
 * Private at top level, so only this file can use it; every field is required.
 */
private data class ParsedSeriesEpisode(
    val key: String,
    val displayTitle: String,
    val seasonLabel: String,
    val episodeNumber: Int
)
