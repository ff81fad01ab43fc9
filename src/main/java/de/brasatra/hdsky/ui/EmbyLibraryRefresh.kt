/*
 * Refreshes one library's items and publishes the result. The refresh runs under a refreshSlots
 * permit. When the result differs from the cache, it replaces the library's section in the UI
 * state and in the media cache store. The library id is returned paired with the result.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit

internal class EmbyLibraryRefresh(
    private val cachedSections: Map<String, EmbyLibrarySection>,
    private val library: EmbyLibrary,
    private val controller: EmbyLibraryController,
    private val activeSession: EmbySession,
    private val force: Boolean,
) : suspend (CoroutineScope) -> Pair<String, List<EmbyMediaItem>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, List<EmbyMediaItem>> {
            // A library with no cached section starts from an empty list.
            val cached = cachedSections[library.id]?.items.orEmpty()
            val fresh = controller.refreshSlots.withPermit {
                try {
                    controller.freshness.refresh(
                        api = controller.api,
                        owner = activeSession,
                        library = library.id,
                        cached = cached,
                        force = force,
                        entered = true,
                    )
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown before the generic catch, so a cancelled coroutine
                    // stops instead of falling back to cached items.
                    throw cancellation
                } catch (exception: Exception) {
                    // Keep showing cached items when the refresh fails.
                    if (cached.isEmpty()) throw exception else cached
                }
            }
            val updatedSection = EmbyLibrarySection(
                library = library,
                items = fresh,
            )
            // The UI state changes only while the same session is still current, so a refresh that
            // finishes after a session switch leaves the new session's sections alone.
            if (fresh != cached && controller.sessionProvider() == activeSession) {
                controller.state.update { state ->
                    state.copy(
                        librarySections = state.librarySections.map { section ->
                            if (section.library.id == library.id) updatedSection else section
                        },
                    )
                }
            }
            // The store write runs even after a session switch, saved under the session the
            // refresh ran for.
            if (fresh != cached) {
                controller.mediaCacheStore.updateLibrarySection(
                    session = activeSession,
                    section = updatedSection,
                )
            }
            return library.id to fresh
    }
}
