package de.brasatra.hdsky.model

/**
 * Private, so only code in this file can create or read it.
 */
private data class SiteTorrentReleaseProfile(
    val key: String,
    val label: String,
    val resolution: String,
)
