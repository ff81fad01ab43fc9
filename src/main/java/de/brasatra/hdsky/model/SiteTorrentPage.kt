/*
 * Holds one page of torrent results with categories and paging state, plus whether it was served
 * from cache, when it was cached and whether that copy is stale.
 */
package de.brasatra.hdsky.model

data class SiteTorrentPage(
    val items: List<SiteTorrent> = emptyList(),
    val categories: List<SiteResourceCategory> = emptyList(),
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val fromCache: Boolean = false,
    val cachedAt: Long = 0,
    val cacheStale: Boolean = false,
)
