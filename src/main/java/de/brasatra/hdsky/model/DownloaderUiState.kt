/*
 * Bundles in one immutable value what a downloader screen shows: the selected page, servers, open
 * dialogs, loading flags, search, sort and filter settings, messages and cloud downloader choices.
 */
package de.brasatra.hdsky.model

/**
 * Every field has a default, so a bare constructor call gives the starting state: no servers, all
 * dialogs closed and nothing loading. Because this is a data class, changes are made through copy.
 */
data class DownloaderUiState(
    val selectedPage: ResourceSubPage = ResourceSubPage.SITE,
    val servers: List<DownloaderServer> = emptyList(),
    val detailServerId: String? = null,
    val taskDetails: DownloaderTaskDetailsState? = null,
    val addServerVisible: Boolean = false,
    val addTorrentVisible: Boolean = false,
    val filterVisible: Boolean = false,
    val showAnalytics: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val query: String = "",
    val sort: DownloadSort = DownloadSort.ADDED_TIME,
    val reverse: Boolean = false,
    val statusFilter: DownloadFilterStatus = DownloadFilterStatus.ALL,
    val categoryFilter: String = "",
    val tagFilter: String = "",
    val savePathFilter: String = "",
    val trackerFilter: String = "",
    val message: String? = null,
    val error: String? = null,
    val cloudDialogVisible: Boolean = false,
    val cloudConfigs: List<CloudDownloaderConfig> = emptyList(),
    val cloudSelectedIds: Set<Long> = emptySet(),
    val cloudLoading: Boolean = false
)
