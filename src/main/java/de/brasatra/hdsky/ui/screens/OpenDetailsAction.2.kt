package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

/**
 * Opens the entry's item through the same openDetails path that favorites use, with the list state
 * passed along.
 */
internal class OpenDetailsAction(
    private val entry: EmbyHistoryEntry,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        openDetails(state, watchNavigation, onOpenItem, listState, entry.item)
    }
}
