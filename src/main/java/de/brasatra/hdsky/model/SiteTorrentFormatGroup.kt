/*
 * Holds the torrents that share one release format, identified by key and shown with a label and
 * resolution.
 */
package de.brasatra.hdsky.model

data class SiteTorrentFormatGroup(
    val key: String,
    val label: String,
    val resolution: String,
    val torrents: List<SiteTorrent>,
)
