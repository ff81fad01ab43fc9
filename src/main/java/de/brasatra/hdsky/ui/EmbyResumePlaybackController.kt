/*
 * Resumes playback of an item, preferring a matching copy from the pure libraries. resume maps the
 * input to its playback episode and reads the saved position from recent items. It then cancels
 * any earlier job and launches a new one. That job loads pure libraries not yet cached, matches
 * through resolvePureResumeItem and calls play. Only the latest resume can reach play, and cancel
 * stops it.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.playbackEpisode
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EmbyResumePlaybackController(
    internal val api: EmbyApi,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<EmbyUiState>,
    private val sessionProvider: () -> EmbySession?,
    private val play: (EmbyMediaItem, Long) -> Unit
) {
    /**
     * The running resolution job, replaced on every resume so an earlier request cannot start
     * playback after a later one.
     */
    private var job: Job? = null

    fun cancel() {
        job?.cancel()
    }

    fun resume(input: EmbyMediaItem) {
        val item = playbackEpisode(input)
        val session = sessionProvider() ?: return
        val current = state.value
        // The position comes from the state snapshot taken before launch, and an item missing from
        // recent items starts at 0.
        val saved = current.recentItems.firstOrNull { it.item.id == item.id }?.positionMs ?: 0L
        job?.cancel()
        job = scope.launch {
            state.update { it.copy(status = EmbyPlaybackStatus.LOADING, playbackStatusMessage = "正在匹配纯净资源") }
            // Any failure while loading or matching falls back to the unmatched item, so playback
            // still starts.
            val resolved = try {
                // Pure libraries whose items are not cached yet
                val pureLibraries = current.librarySettings.map { it.library }
                    .filter { it.name.contains("纯净") }
                    .filter { library ->
                        current.librarySections.none { it.library.id == library.id && it.items.isNotEmpty() }
                    }
                // Loaded sections go only into a local copy of the state and are never written
                // back to the shared flow.
                val loadedSections = pureLibraries.map { library ->
                    EmbyLibrarySection(library, api.libraryItems(session, library.id))
                }
                val cachedState = current.copy(
                    librarySections = current.librarySections + loadedSections
                )
                resolvePureResumeItem(item, cachedState) { show ->
                    api.seriesDetails(session, show.id).flatMap { it.episodes }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer resume or by cancel() is not swallowed
                // by the generic catch below.
                throw e
            } catch (e: Exception) {
                item
            }
            // If the session changed or was cleared during loading, the result is dropped instead
            // of being played under another login.
            if (sessionProvider() == session) {
                play(resolved, saved)
            }
        }
    }
}
