/*
 * Picks the seasons shown for a playing episode, reusing seasons already in the UI state when it
 * can, else fetching series details by id or after a name search.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

suspend fun EmbyApi.resolvePlaybackSeasons(
    session: EmbySession,
    item: EmbyMediaItem,
    current: EmbyUiState
): List<EmbySeason> {
    if (!item.type.equals("Episode", ignoreCase = true)) return emptyList()
    // With a catalog key, playback seasons come before detail seasons, so distinctBy keeps the
    // playback copy of any season present in both.
    if (item.catalogWorkKey.isNotBlank()) {
        return (current.playbackSeasons + current.detailSeasons)
            .filter { season -> season.episodes.any { it.catalogWorkKey == item.catalogWorkKey } }
            .distinctBy { it.id }
    }
    // Runs only if this exact episode is already listed; then other seasons of the same series are
    // kept too.
    if (seasonsContainEpisode(current.playbackSeasons, item)) {
        return current.playbackSeasons.filter { season ->
            season.episodes.any { it.seriesId == item.seriesId || it.id == item.id }
        }
    }
    val seriesId = item.seriesId
        .ifBlank { current.detailItem?.takeIf { it.type.equals("Series", true) }?.id.orEmpty() }
    if (seriesId.isNotBlank()) return seriesDetails(session, seriesId)
    val seriesName = item.seriesName.trim()
    if (seriesName.isBlank()) return emptyList()
    // Prefer a series whose name matches exactly, otherwise take the first series hit.
    val search = search(session, seriesName)
    val target = search.firstOrNull {
        it.type.equals("Series", true) && it.name.equals(seriesName, true)
    } ?: search.firstOrNull { it.type.equals("Series", true) }
    // No series hit gives an empty list.
    return target?.let { seriesDetails(session, it.id) }.orEmpty()
}

private fun seasonsContainEpisode(seasons: List<EmbySeason>, item: EmbyMediaItem): Boolean =
    seasons.any { season -> season.episodes.any { episode -> episode.id == item.id } }
