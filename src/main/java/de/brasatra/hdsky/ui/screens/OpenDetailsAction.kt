package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

/**
 * Wraps the arguments for openDetails in a no-argument callback. Each call forwards them
 * unchanged, with the item passed last.
 */
internal class OpenDetailsAction(
    private val item: EmbyMediaItem,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        openDetails(state, watchNavigation, onOpenItem, listState, item)
    }
}
