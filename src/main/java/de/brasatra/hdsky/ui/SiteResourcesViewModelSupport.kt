/*
 * Shared helpers for the resources view model: log tags, a list update and list-request checks.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.SiteResourcesUiState
import de.brasatra.hdsky.model.SiteTorrent

internal const val CLOUD_LOG_TAG = "HDSkyCookieCloud"
internal const val RESOURCE_CACHE_LOG_TAG = "HDSkyResourceCache"

internal fun List<SiteTorrent>.replaceTorrent(updated: SiteTorrent): List<SiteTorrent> {
    // Only posterUrl is taken from updated; every other field of matching entries stays unchanged.
    return map { torrent ->
        if (torrent.id == updated.id) {
            torrent.copy(posterUrl = updated.posterUrl)
        } else {
            torrent
        }
    }
}

internal fun listRequestKey(query: String, categoryId: Int, page: Int): String {
    // The query is trimmed, so " abc " with category 2 and page 1 gives abc|2|1.
    return "${query.trim()}|$categoryId|$page"
}

internal fun matchesListRequest(current: SiteResourcesUiState, query: String, categoryId: Int, page: Int): Boolean {
    return current.query == query && current.selectedCategoryId == categoryId && current.page == page
}
