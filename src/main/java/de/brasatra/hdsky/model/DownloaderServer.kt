package de.brasatra.hdsky.model

/**
 * One saved downloader. The first nine fields are its configuration (saved and backed up); the
 * rest is the live status that a refresh fills in.
 */
data class DownloaderServer(
    val id: String,
    val kind: DownloaderKind,
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val group: String = "default",
    val hideUrl: Boolean = false,
    val isDefault: Boolean = false,
    val connected: Boolean = false,
    val version: String = "",
    val errorMessage: String = "",
    val defaultSavePath: String = "",
    val stats: DownloaderStats = DownloaderStats(),
    val analytics: DownloaderAnalytics = DownloaderAnalytics(),
    val tasks: List<DownloadTask> = emptyList()
)
