package de.brasatra.hdsky.model

/**
 * Byte totals since the downloader was set up (allTime) and since it last started (session), the
 * per-category rates, and the recent speed samples for the trend chart.
 */
data class DownloaderAnalytics(
    val allTimeDownload: Long = 0L,
    val allTimeUpload: Long = 0L,
    val sessionDownload: Long = 0L,
    val sessionUpload: Long = 0L,
    val categoryStats: List<DownloaderCategoryStat> = emptyList(),
    val speedSamples: List<DownloaderSpeedSample> = emptyList()
)

/**
 * One category's summed rates; label is the category name.
 */
data class DownloaderCategoryStat(
    val label: String,
    val downloadRate: Long = 0L,
    val uploadRate: Long = 0L
)
