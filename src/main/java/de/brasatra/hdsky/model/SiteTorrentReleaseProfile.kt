package de.brasatra.hdsky.model

/**
 * Internal to the app module; model/SiteResourceGrouping.kt creates and reads it.
 */
internal data class SiteTorrentReleaseProfile(
    val key: String,
    val label: String,
    val resolution: String,
)
