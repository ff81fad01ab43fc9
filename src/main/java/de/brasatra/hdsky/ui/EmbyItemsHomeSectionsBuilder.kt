/*
 * Builds home sections from the given items, using the sort mode and library filter of the earlier
 * UI state; the scope argument goes unused.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.CoroutineScope

private class EmbyItemsHomeSectionsBuilder(
    private val items: List<EmbyMediaItem>,
    private val before: EmbyUiState,
) : suspend (CoroutineScope) -> List<EmbyHomeSection> {
    override suspend fun invoke(scope: CoroutineScope): List<EmbyHomeSection> =
        buildEmbyHomeSections(
            items = items,
            sortMode = before.sortMode,
            filter = before.libraryFilter,
        )
}
