/*
 * Describes the site-resources screen as one immutable snapshot; every field has a default, so a
 * no-argument instance is the starting state, with no session, no items, no selection, page 1 and
 * all flags false.
 */
package de.brasatra.hdsky.model

/**
 * As a data class it gets copy(), so callers can change single fields and keep the rest.
 */
data class SiteResourcesUiState(
    val sessionAvailable: Boolean = false,
    val loginVisible: Boolean = false,
    val loginBusy: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val query: String = "",
    val selectedCategoryId: Int = 0,
    val categories: List<SiteResourceCategory> = emptyList(),
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val items: List<SiteTorrent> = emptyList(),
    val selectedTorrent: SiteTorrentDetail? = null,
    val detailLoading: Boolean = false,
    val selectionMode: Boolean = false,
    val selectedTorrentIds: Set<Long> = emptySet(),
    val pushing: Boolean = false,
    val fromCache: Boolean = false,
    val cacheStale: Boolean = false,
    val cacheSavedAt: Long = 0L,
    val message: String? = null,
    val error: String? = null,
    val pushSuccess: TorrentPushSuccess? = null
)
