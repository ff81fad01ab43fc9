/*
 * Finds the pure-library counterpart of an item to resume, or returns the item itself.
 * Non-episodes match on name, year and type. Episodes first match against versions already listed
 * in pure sections. They then match against episodes that the callback fetches for each pure
 * series with the same name.
 */
@file:JvmName("EmbyResumePlaybackControllerKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.playbackEpisode
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

suspend fun resolvePureResumeItem(
    item: EmbyMediaItem,
    state: EmbyUiState,
    episodes: suspend (EmbyMediaItem) -> List<EmbyMediaItem>
): EmbyMediaItem {
    val pureSections = state.librarySections.filter { it.library.name.contains("纯净") }
    val pureItems = pureSections.flatMap { it.items }
    if (!item.type.equals("Episode", true)) {
        return pureItems.firstOrNull { candidate ->
            sameProgramme(item.name, item.year, candidate) &&
                candidate.type.equals(item.type, true)
        } ?: item
    }
    // Without a series name or a positive episode number there is nothing to match episodes on.
    if (item.seriesName.isBlank() || item.indexNumber <= 0) return item
    pureItems.flatMap { media -> rawMediaVersions(media).map { version -> playbackEpisode(version) } }
        .firstOrNull { candidate ->
            candidate.type.equals("Episode", true) &&
                sameMediaWork(candidate, item) &&
                candidate.parentIndexNumber == item.parentIndexNumber &&
                candidate.indexNumber == item.indexNumber
        }?.let { return it }
    val pureShows = pureItems
        .filter { it.type.equals("Series", true) && sameProgramme(item.seriesName, 0, it) }
    for (show in pureShows) {
        episodes(show).firstOrNull { candidate ->
            candidate.parentIndexNumber == item.parentIndexNumber &&
                candidate.indexNumber == item.indexNumber
        }?.let { return it }
    }
    return item
}

/**
 * A year of 0 on either side counts as unknown, so 2010 matches 0 and 2010 but not 2011.
 */
private fun sameProgramme(name: String, year: Int, candidate: EmbyMediaItem): Boolean =
    normalizedMediaName(name) == normalizedMediaName(candidate.name) &&
        (year == 0 || candidate.year == 0 || year == candidate.year)
