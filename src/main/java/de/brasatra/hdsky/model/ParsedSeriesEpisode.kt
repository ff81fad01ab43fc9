package de.brasatra.hdsky.model

/**
 * Internal to the app module (model/SiteResourceGrouping.kt uses it); every field is required.
 */
internal data class ParsedSeriesEpisode(
    val key: String,
    val displayTitle: String,
    val seasonLabel: String,
    val episodeNumber: Int
)
