/*
 * Wraps data-layer grouping helpers for UI use and builds per-library views in which each work
 * appears once. versionCandidates gathers items from library tags, loaded lists, favorites and
 * detail versions, and keeps the work group that contains the given item.
 * aggregatedLibrarySections merges version duplicates across sections.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.cleanMediaSeriesTitle
import de.brasatra.hdsky.data.groupMediaVersions
import de.brasatra.hdsky.data.libraryTaggedItems
import de.brasatra.hdsky.data.mediaGroupKey
import de.brasatra.hdsky.data.mediaWorkGroups
import de.brasatra.hdsky.data.normalizedMediaTitle
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.sameMediaWork as dataSameMediaWork
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.sourceInformationLabel
import de.brasatra.hdsky.model.sourceLabelWithVersion

internal fun normalizedMediaName(value: String): String = normalizedMediaTitle(cleanMediaSeriesTitle(value))

internal fun mediaVersionKey(item: EmbyMediaItem): String = mediaGroupKey(item)

internal fun aggregateMediaVersions(items: List<EmbyMediaItem>): List<EmbyMediaItem> = groupMediaVersions(items)

/**
 * When the item has no source info label, one is derived from its path and name; the version text
 * also includes the video type.
 */
internal fun mediaVersionLabel(item: EmbyMediaItem, libraryName: String = ""): String =
    sourceLabelWithVersion(
        item.sourceInfoLabel.ifBlank { sourceInformationLabel(emptyList(), "${item.path} ${item.name}") },
        "${item.path} ${item.name} ${item.videoType}",
    )

/**
 * Keeps the text after the last slash or backslash, so "/a/b.mkv" gives "b.mkv"; a blank result
 * falls back to the item name.
 */
internal fun mediaVersionDescription(item: EmbyMediaItem): String =
    item.path.substringAfterLast('/').substringAfterLast('\\').ifBlank { item.name }

internal fun versionCandidates(item: EmbyMediaItem, state: EmbyUiState): List<EmbyMediaItem> {
    val itemIds = rawMediaVersions(item).map { it.id }.toSet()
    val tagged = libraryTaggedItems(state)
    return (tagged + state.items + state.favoriteItems + state.detailVersions + item)
        .flatMap { rawMediaVersions(it) }
        .let { mediaWorkGroups(it) }
        .firstOrNull { group -> group.any { it.id in itemIds } }
        .orEmpty()
}

/**
 * Matches either the item's own id or its series id, so an episode resolves to the library that
 * lists its series; gives an empty string when no section matches.
 */
internal fun libraryNameFor(item: EmbyMediaItem, state: EmbyUiState): String = state.librarySections
    .firstOrNull { section -> section.items.any { it.id == item.id || it.id == item.seriesId } }
    ?.library
    ?.name
    .orEmpty()

internal fun aggregatedLibrarySections(sections: List<EmbyLibrarySection>): List<EmbyLibrarySection> {
    // Catalog keys from non-fallback libraries; fallback sections drop items whose key appears
    // here.
    val strictWorkKeys = sections
        .filterNot { it.library.name.isFallbackLibrary() }
        .flatMap { it.items }
        .map { it.catalogWorkKey }
        .filter { it.isNotBlank() }
        .toSet()
    // Items without a catalog key are merged across all sections, then each raw version id maps to
    // its merged item so any section can look up the aggregate.
    val itemsById = sections
        .flatMap { it.items }
        .filter { it.catalogWorkKey.isBlank() }
        .let(::aggregateMediaVersions)
        .flatMap { item -> rawMediaVersions(item).map { version -> version.id to item } }
        .toMap()
    // Keyed items come first, one per key; unkeyed items follow as their merged aggregates, and
    // sections left empty are dropped.
    return sections.map { section ->
        section.copy(
            items = section.items
                .filter { it.catalogWorkKey.isNotBlank() }
                .filterNot { item -> section.library.name.isFallbackLibrary() && item.catalogWorkKey in strictWorkKeys }
                .distinctBy { it.catalogWorkKey }
                .plus(
                    section.items
                        .filter { it.catalogWorkKey.isBlank() }
                        .mapNotNull { itemsById[it.id] }
                        .distinctBy { it.id },
                ),
        )
    }.filter { it.items.isNotEmpty() }
}

internal fun sameMediaWork(a: EmbyMediaItem, b: EmbyMediaItem): Boolean = dataSameMediaWork(a, b)

private fun String.isFallbackLibrary(): Boolean = this in setOf("已识别影视", "其他影视", "其他影视库")
