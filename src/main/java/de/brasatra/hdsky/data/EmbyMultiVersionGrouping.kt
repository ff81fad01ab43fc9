/*
 * Collapses Emby items that are versions of one work into a single representative item each. Items
 * are flattened to their individual versions, bucketed by mediaWorkGroups, and in each bucket the
 * best-ranked version is kept with flags merged across the bucket. Titles are compared as
 * lowercase letters and digits only.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbyUiState
import java.text.Normalizer

/**
 * NFKD splits accented letters into base plus combining marks, which the filter drops, so "Café
 * 2!" becomes "cafe2".
 */
fun normalizedMediaTitle(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKD).lowercase()
        .filter { character -> character.isLetterOrDigit() }

fun mediaSeriesTitle(item: EmbyMediaItem): String {
    val episode = classifiedEpisode(item)
    if (episode?.title != null) return episode.title
    val seriesName = item.seriesName.ifBlank { item.name }
    return cleanMediaSeriesTitle(seriesName)
}

/**
 * Unresolved items and blank titles are keyed by id alone. Series key on title across years, while
 * other types add type and year, e.g. Movie "Up" 2009 gives "movie:up:2009".
 */
fun mediaGroupKey(item: EmbyMediaItem): String {
    if (item.directoryKind == "unresolved") return "item:${item.id}"
    if (item.catalogWorkKey.isNotBlank()) return "catalog:${item.catalogWorkKey}"

    val isSeries = isSeriesWork(item)
    val title = normalizedMediaTitle(if (isSeries) mediaSeriesTitle(item) else item.name)
    if (title.isBlank()) return "item:${item.id}"
    if (isSeries) return "series:$title"

    return "${item.type.lowercase()}:$title:${item.year}"
}

/**
 * Only one level is flattened: nested version lists are cleared, and duplicate ids keep their
 * first occurrence.
 */
fun rawMediaVersions(item: EmbyMediaItem): List<EmbyMediaItem> {
    if (item.versions.isEmpty()) return listOf(item)
    return item.versions.map { version ->
        if (version.versions.isEmpty()) version else version.copy(versions = emptyList())
    }.distinctBy { version -> version.id }
}

fun groupMediaVersions(items: List<EmbyMediaItem>): List<EmbyMediaItem> =
    mediaWorkGroups(items.flatMap(::rawMediaVersions)).map { group ->
        // The best-ranked version becomes the representative item of the group
        val preferred = group.maxWithOrNull(compareBy<EmbyMediaItem> { item -> item.directoryPosterPreferred }
            .thenBy { item -> item.imageTag.isNotBlank() }
            .thenBy { item -> item.type.equals("Series", ignoreCase = true) }
            .thenBy { item -> item.has4k }
            .thenBy { item -> item.hasHdr }
            .thenBy { item -> (item.path + " " + item.versionLibraryName).contains("pure", true) ||
                item.versionLibraryName.contains("纯净") }
            .thenBy { item -> item.dateCreated }
        )!!
        val base = if (classifiedEpisode(preferred) != null) classifiedSeries(preferred, group)
        else preferred.copy(versions = if (group.size <= 1) emptyList() else group)
        // Flags are true if any version has them, but personalStateKnown needs all versions.
        // Season numbers are the sorted union.
        base.copy(
            dateCreated = group.maxOf { item -> item.dateCreated },
            isFavorite = group.any { item -> item.isFavorite },
            isPlayed = group.any { item -> item.isPlayed },
            personalStateKnown = group.all { item -> item.personalStateKnown },
            hasHdr = group.any { item -> item.hasHdr },
            has4k = group.any { item -> item.has4k },
            catalogSeasonNumbers = group.flatMap { item ->
                item.catalogSeasonNumbers + listOfNotNull(classifiedEpisode(item)?.season)
            }.distinct().sorted()
        )
    }

fun libraryTaggedItems(state: EmbyUiState): List<EmbyMediaItem> =
    state.librarySections.flatMap { section ->
        section.items.flatMap(::rawMediaVersions)
            .map { item -> item.copy(versionLibraryName = section.library.name) }
    }

/**
 * A missing item gives an empty first field.
 */
fun variantIdentity(variant: EmbyPlaybackVariant): String =
    listOf(
        variant.item?.id.orEmpty(), variant.mediaSourceId,
        variant.method.wireName, variant.url
    ).joinToString("|")
