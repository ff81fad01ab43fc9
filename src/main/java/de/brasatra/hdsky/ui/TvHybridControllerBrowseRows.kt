/*
 * Builds home sections from the items on the Default dispatcher, using the sort mode and library
 * filter from the given earlier state.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHomeSection
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun browseRows(
    items: List<EmbyMediaItem>,
    before: EmbyUiState
): List<EmbyHomeSection> = withContext(Dispatchers.Default) {
    buildEmbyHomeSections(
        items,
        before.sortMode,
        before.libraryFilter
    )
}
