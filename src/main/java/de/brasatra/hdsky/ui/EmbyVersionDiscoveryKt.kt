/*
 * Collects the versions of one media item by searching the server for its cleaned title and
 * merging the hits with candidates already held in UI state. The combined list is expanded into
 * raw versions and grouped into works off the main thread. The group holding the item itself is
 * returned.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.cleanMediaSeriesTitle
import de.brasatra.hdsky.data.mediaWorkGroups
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun discoverMediaVersions(
    api: EmbyApi,
    session: EmbySession,
    item: EmbyMediaItem,
    state: EmbyUiState,
): List<EmbyMediaItem> {
    val query = if (item.type.equals("Episode", true)) item.seriesName else item.name
    val title = cleanMediaSeriesTitle(query)
    // A failed search falls back to local candidates only; cancellation is propagated.
    val remote = if (title.isBlank()) {
        emptyList()
    } else {
        try {
            api.search(session, title)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    return withContext(Dispatchers.Default) {
        // Ids of the item's own versions pick out its group; if no group contains one, orEmpty
        // yields an empty list.
        val itemIds = rawMediaVersions(item).map { it.id }.toSet()
        (listOf(item) + remote + versionCandidates(item, state))
            .flatMap { rawMediaVersions(it) }
            .let { mediaWorkGroups(it) }
            .firstOrNull { group -> group.any { it.id in itemIds } }
            .orEmpty()
    }
}
