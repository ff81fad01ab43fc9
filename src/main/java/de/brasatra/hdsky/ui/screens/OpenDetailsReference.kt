/*
 * Wraps openDetails as a plain (EmbyMediaItem) -> Unit callback. It holds the state, navigation,
 * open callback and list state, and forwards them together with the clicked item on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class OpenDetailsReference(
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : (EmbyMediaItem) -> Unit {
    /**
     * Every argument except item is fixed when the object is constructed.
     */
    override fun invoke(item: EmbyMediaItem) = openDetails(
        state = state,
        watchNavigation = watchNavigation,
        onOpenItem = onOpenItem,
        listState = listState,
        item = item,
    )
}
