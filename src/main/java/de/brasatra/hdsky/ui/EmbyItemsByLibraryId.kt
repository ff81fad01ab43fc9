/*
 * Loads items for each visible library concurrently and gathers them into a map keyed by library
 * id. Each library gets its own EmbyLibraryRefresh in an async child of the given scope, and all
 * of them share the same cached sections, controller, session and force flag.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class EmbyItemsByLibraryId(
    private val visibleLibraries: List<EmbyLibrary>,
    private val cachedSections: Map<String, EmbyLibrarySection>,
    private val controller: EmbyLibraryController,
    private val activeSession: EmbySession,
    private val force: Boolean,
) : suspend (CoroutineScope) -> Map<String, List<EmbyMediaItem>> {
    /**
     * awaitAll fails with the first exception any refresh throws, and toMap keeps only the last
     * pair when two libraries share an id.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, List<EmbyMediaItem>> =
        visibleLibraries
            .map { library ->
                scope.async {
                    EmbyLibraryRefresh(
                        cachedSections = cachedSections,
                        library = library,
                        controller = controller,
                        activeSession = activeSession,
                        force = force,
                    )(this)
                }
            }
            .awaitAll()
            .toMap()
}
