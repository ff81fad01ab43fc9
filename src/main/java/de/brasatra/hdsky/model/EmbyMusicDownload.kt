package de.brasatra.hdsky.model

/**
 * A music item download with its progress.
 */
data class EmbyMusicDownload(
    val item: EmbyMediaItem,
    val downloadId: Long,
    val filePath: String,
    val status: Int = 0,
    val bytesDownloaded: Long = 0,
    val totalBytes: Long = 0
)
