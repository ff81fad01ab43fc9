/*
 * Builds home sections from cached media items, using the sort mode and library filter taken from
 * an earlier UI state.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.CoroutineScope

private class PreparedCachedMedia(
    private val cachedItems: List<EmbyMediaItem>?,
    private val before: EmbyUiState,
) : suspend (CoroutineScope) -> List<EmbyHomeSection>? {
    override suspend fun invoke(scope: CoroutineScope): List<EmbyHomeSection>? {
        // With no cached items this returns null instead of building sections from an empty list.
        val items = cachedItems ?: return null
        return buildEmbyHomeSections(items, before.sortMode, before.libraryFilter)
    }
}
