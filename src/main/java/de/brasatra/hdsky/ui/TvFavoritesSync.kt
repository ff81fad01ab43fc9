/*
 * Polls the server for the user's favourite items every 30 seconds while one session stays
 * current, and writes them into the shared UI state. start replaces any earlier polling job, and
 * each pass runs refresh. refresh fetches the favourites and copies presentation from matching
 * versions already shown in library sections. It commits the result only if the local favourites
 * did not change meanwhile, and committed changes also go to the cache.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMediaLibraryCacheStore
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.withDirectoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvFavoritesSync(
    context: Context,
    private val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val session: () -> EmbySession?,
    private val available: () -> Boolean,
    private val cache: EmbyMediaLibraryCacheStore = EmbyMediaLibraryCacheStore(context.applicationContext)
) {
    private var job: Job? = null

    fun start(current: EmbySession) {
        cancel()
        job = scope.launch {
            // The session is checked before every pass, so the loop ends on the first wake-up
            // after the session changes. When the service is unavailable, the fetch is skipped but
            // the 30-second wait still applies.
            while (session() == current) {
                if (available()) refresh(current)
                delay(30_000L)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    internal suspend fun refresh(current: EmbySession) {
        // Ordinary exceptions are swallowed, so one failed poll does not stop the loop.
        // Cancellation and non-Exception throwables propagate.
        runCatching {
            val baseline = state.value
            val baselineFavorites = baseline.favoriteItems
            val server = api.favoriteItems(current)
            val merged = withContext(Dispatchers.Default) {
                val favouriteIds = server.mapTo(HashSet()) { it.id }
                // Maps each favourite version id found under a visible library item to that
                // version with its parent's directory presentation. A later duplicate id replaces
                // an earlier one.
                val visibleFavoriteVersions = baseline.librarySections
                    .asSequence()
                    .flatMap { section -> section.items.asSequence() }
                    .flatMap { parent ->
                        rawMediaVersions(parent).asSequence()
                            .filter { item -> item.id in favouriteIds }
                            .map { item -> item.withDirectoryPresentation(parent).copy(versions = item.versions) }
                    }
                    .associateBy { item -> item.id }
                // A server item with a matching id takes the visible copy's presentation but keeps
                // the server's versions; other items pass through unchanged.
                deduplicateFavoriteItems(
                    server.map { item ->
                        visibleFavoriteVersions[item.id]
                            ?.let { presented -> item.withDirectoryPresentation(presented).copy(versions = item.versions) }
                            ?: item
                    }
                )
            }
            if (session() != current) return
            // Only apply the result if the favourites were not changed locally in the meantime.
            var applied = false
            // update may run this lambda more than once under contention, so applied reflects only
            // the final attempt.
            state.update { value ->
                applied = value.favoriteItems == baselineFavorites
                if (!applied) value else value.copy(favoriteItems = merged)
            }
            if (applied && merged != baselineFavorites)
                cache.updateFavorites(current, merged)
        }.onFailure { error -> if (error is CancellationException || error !is Exception) throw error }
    }
}
