/*
 * Bundles one torrent with its subtitle, description, extra fields and a download file name, each
 * defaulting to empty or "torrent.torrent".
 */
package de.brasatra.hdsky.model

data class SiteTorrentDetail(
    val torrent: SiteTorrent,
    val subtitle: String = "",
    val description: String = "",
    val fields: List<SiteTorrentField> = emptyList(),
    val downloadFileName: String = "torrent.torrent",
)
