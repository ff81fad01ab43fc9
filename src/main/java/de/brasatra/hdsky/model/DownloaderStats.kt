/*
 * Holds one snapshot of a downloader: torrent counts by state, current speeds, speed limits and
 * free space, each defaulting to zero.
 */
package de.brasatra.hdsky.model

data class DownloaderStats(
    val torrentTotal: Int = 0,
    val seeding: Int = 0,
    val downloading: Int = 0,
    val uploading: Int = 0,
    val paused: Int = 0,
    val checking: Int = 0,
    val queued: Int = 0,
    val errors: Int = 0,
    val uploadSpeed: Long = 0L,
    val downloadSpeed: Long = 0L,
    val uploadLimit: Long = 0L,
    val downloadLimit: Long = 0L,
    val freeSpace: Long = 0L
)
