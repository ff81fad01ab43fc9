/*
 * Snapshot of one system download row, filled by UpdateDownloadManager.query.
 */
package de.brasatra.hdsky.update

import java.io.File

data class UpdateDownloadStatus(
    val status: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val file: File?,
    val reason: Int,
)
