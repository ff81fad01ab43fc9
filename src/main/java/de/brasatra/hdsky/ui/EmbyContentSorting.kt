/*
 * Turns Emby media lists into what the screens show. Home and per-library lists go through
 * aggregateMediaVersions, the flag filter and a sort mode. The recent list merges all library
 * sections and shares the cap of 20 with recent history. A favorite can be swapped for a matching
 * copy kept under a "pure" path, using a rank from path segments and an identity key built from
 * type, title and year.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibraryFilter
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySortMode

private const val MAX_RECENT_ITEMS = 20

internal fun buildEmbyHomeSections(
    items: List<EmbyMediaItem>,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter = EmbyLibraryFilter()
): List<EmbyHomeSection> {
    // Versions are merged before filtering, so the flags are checked on the items
    // aggregateMediaVersions returns rather than on each raw version.
    val visible = sortEmbyItems(filterEmbyItems(aggregateMediaVersions(items), filter), sortMode)
    return buildList {
        // An empty result yields no section at all, so callers get an empty list rather than an
        // empty grid.
        if (visible.isNotEmpty()) add(EmbyHomeSection("全部媒体", visible, grid = true))
    }
}

internal fun filterEmbyItems(
    items: List<EmbyMediaItem>,
    filter: EmbyLibraryFilter
): List<EmbyMediaItem> {
    // Each flag only narrows the list: a false flag lets every item pass that test. Unwatched
    // needs personalStateKnown, so an item whose played state is unknown is dropped even when
    // isPlayed is false.
    return items.filter { item ->
        (!filter.favoritesOnly || item.isFavorite) &&
            (!filter.unwatchedOnly || (item.personalStateKnown && !item.isPlayed)) &&
            (!filter.hdrOnly || item.hasHdr) &&
            (!filter.ultraHdOnly || item.has4k)
    }
}

internal fun buildEmbyLibrarySections(
    libraries: List<EmbyLibrary>,
    itemsByLibraryId: Map<String, List<EmbyMediaItem>>
): List<EmbyLibrarySection> {
    // Output follows the order of libraries. A library missing from the map gets an empty item
    // list, and map keys with no matching library are ignored.
    return libraries.map { library ->
        EmbyLibrarySection(
            library = library,
            items = itemsByLibraryId[library.id].orEmpty()
        )
    }
}

internal fun displayEmbyLibraryItems(
    section: EmbyLibrarySection,
    sortMode: EmbySortMode,
    filter: EmbyLibraryFilter
): List<EmbyMediaItem> {
    return sortEmbyItems(filterEmbyItems(aggregateMediaVersions(section.items), filter), sortMode)
}

internal fun buildEmbyRecentItems(
    sections: List<EmbyLibrarySection>,
    filter: EmbyLibraryFilter = EmbyLibraryFilter()
): List<EmbyMediaItem> {
    // Unlike the home list, filtering runs on raw items before aggregation. Blank ids are dropped,
    // distinctBy keeps the first item for each id, and only the newest 20 remain.
    return aggregateMediaVersions(sections.flatMap { filterEmbyItems(it.items, filter) })
        .filter { it.id.isNotBlank() }
        .distinctBy { it.id }
        .let { sortEmbyItems(it, EmbySortMode.RECENT) }
        .take(MAX_RECENT_ITEMS)
}

internal fun deduplicateRecentHistory(history: List<EmbyHistoryEntry>): List<EmbyHistoryEntry> =
    aggregateResumeEntries(history).take(MAX_RECENT_ITEMS)

internal fun sortEmbyItems(
    items: List<EmbyMediaItem>,
    sortMode: EmbySortMode
): List<EmbyMediaItem> = when (sortMode) {
    // Dates are compared as strings, newest first, with premiereDate used when dateCreated is
    // blank. Ties fall to year descending, then to the lowercased sort name or name.
    EmbySortMode.RECENT -> items.sortedWith(
        compareByDescending<EmbyMediaItem> { it.dateCreated.ifBlank { it.premiereDate } }
            .thenByDescending { it.year }
            .thenBy { it.sortName.ifBlank { it.name }.lowercase() }
    )
    EmbySortMode.NAME -> items.sortedBy { it.sortName.ifBlank { it.name }.lowercase() }
    EmbySortMode.YEAR -> items.sortedWith(
        compareByDescending<EmbyMediaItem> { it.year }
            .thenBy { it.sortName.ifBlank { it.name }.lowercase() }
    )
}

internal fun deduplicateFavoriteItems(
    items: List<EmbyMediaItem>
): List<EmbyMediaItem> = aggregateMediaVersions(items)

internal fun preferredPureMediaItem(
    item: EmbyMediaItem,
    candidates: List<EmbyMediaItem>
): EmbyMediaItem {
    // An item already ranked pure is kept. Otherwise the first pure candidate with the same
    // identity key replaces it, and when there is none the item itself is returned.
    if (item.favoriteSourceRank() == 0) return item
    return candidates.firstOrNull { candidate ->
        candidate.favoriteSourceRank() == 0 &&
            candidate.favoriteIdentityKey() == item.favoriteIdentityKey()
    } ?: item
}

private fun EmbyMediaItem.favoriteIdentityKey(): String {
    fun normalized(value: String): String = value.trim().lowercase().replace(Regex("\\s+"), " ")
    val stable = if (type.equals("Episode", ignoreCase = true)) {
        // For an Episode with seriesName " My  Show", indexNumber 3, name "Pilot" and year 2020,
        // the key becomes "episode|my show/3/pilot|2020". Other types use only the normalized
        // name, as in "movie|heat|1995".
        listOf(normalized(seriesName), indexNumber.toString(), normalized(name)).joinToString("/")
    } else {
        normalized(name)
    }
    return listOf(type.trim().lowercase(), stable, year.toString()).joinToString("|")
}

private fun shouldPreferFavorite(candidate: EmbyMediaItem, current: EmbyMediaItem): Boolean {
    val candidateSource = candidate.favoriteSourceRank()
    val currentSource = current.favoriteSourceRank()
    if (candidateSource != currentSource) return candidateSource < currentSource
    val candidateScore = candidate.favoriteMetadataScore()
    val currentScore = current.favoriteMetadataScore()
    if (candidateScore != currentScore) return candidateScore > currentScore
    return candidate.dateCreated > current.dateCreated
}

// 0 when a path segment marks the item as a "pure" source, 1 otherwise.
private fun EmbyMediaItem.favoriteSourceRank(): Int {
    // For example, "/media/Pure-Remux/x.mkv" ranks 0 because one segment starts with "pure-"
    // ignoring case, while "/media/purely/x.mkv" ranks 1 because "purely" neither equals "pure"
    // nor starts with "pure-".
    val pure = path
        .split('/', '\\')
        .filter { it.isNotBlank() }
        .any { segment ->
            segment.equals("pure", ignoreCase = true) ||
                segment.startsWith("pure-", ignoreCase = true) ||
                segment.startsWith("纯净")
        }
    return if (pure) 0 else 1
}

private fun EmbyMediaItem.favoriteMetadataScore(): Int {
    return listOf(
        imageTag.isNotBlank(),
        backdropUrl.isNotBlank(),
        overview.isNotBlank(),
        cast.isNotEmpty()
    ).count { it }
}
