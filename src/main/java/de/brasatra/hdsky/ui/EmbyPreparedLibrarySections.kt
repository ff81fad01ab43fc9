/*
 * Turns the visible libraries and their loaded items into library sections through
 * buildEmbyLibrarySections; the coroutine scope argument goes unused.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import kotlinx.coroutines.CoroutineScope

private class EmbyPreparedLibrarySections(
    private val visibleLibraries: List<EmbyLibrary>,
    private val itemsByLibraryId: Map<String, List<EmbyMediaItem>>,
) : suspend (CoroutineScope) -> List<EmbyLibrarySection> {
    override suspend fun invoke(scope: CoroutineScope): List<EmbyLibrarySection> =
        buildEmbyLibrarySections(
            libraries = visibleLibraries,
            itemsByLibraryId = itemsByLibraryId,
        )
}
