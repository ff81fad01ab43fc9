package de.brasatra.hdsky.model

/**
 * Internal to the app module; model/SiteResourceGrouping.kt builds and reads it.
 */
internal data class EpisodeMatch(val season: Int, val startEpisode: Int, val endEpisode: Int, val titleStart: Int)
