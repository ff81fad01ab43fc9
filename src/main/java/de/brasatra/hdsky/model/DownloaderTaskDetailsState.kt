/*
 * Details state for one task on one server, starting loading on the INFO tab with no details or
 * error.
 */
package de.brasatra.hdsky.model

data class DownloaderTaskDetailsState(
    val serverId: String,
    val taskId: String,
    val selectedTab: QbTorrentDetailTab = QbTorrentDetailTab.INFO,
    val details: QbTorrentDetails? = null,
    val loading: Boolean = true,
    val error: String? = null
)
