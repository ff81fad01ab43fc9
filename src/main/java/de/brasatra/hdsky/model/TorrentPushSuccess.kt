/*
 * Records a torrent pushed to a named downloader, with save path, labels, speed limits and pause
 * state defaulting to empty, zero or false.
 */
package de.brasatra.hdsky.model

data class TorrentPushSuccess(
    val title: String,
    val downloaderName: String,
    val downloaderKind: String,
    val message: String,
    val savePath: String = "",
    val category: String = "",
    val tags: String = "",
    val downloadLimitKbps: Long = 0L,
    val uploadLimitKbps: Long = 0L,
    val paused: Boolean = false
)
