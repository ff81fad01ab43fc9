/*
 * Holds everything that opening a media item's details needs, as a no-argument callback that
 * passes it all to openDetails when invoked. A history entry can be given instead of an item; its
 * item is then used, so both paths open the same details.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class OpenDetailsAction(
    private val item: EmbyMediaItem,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : () -> Unit {
    constructor(
        entry: EmbyHistoryEntry,
        state: EmbyUiState,
        watchNavigation: TvWatchNavigation?,
        onOpenItem: (EmbyMediaItem) -> Unit,
        listState: LazyListState,
    ) : this(entry.item, state, watchNavigation, onOpenItem, listState)

    override fun invoke() {
        openDetails(state, watchNavigation, onOpenItem, listState, item)
    }
}
