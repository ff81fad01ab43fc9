/*
 * Wraps opening a favorite's details as a no-argument click callback. It captures the item, UI
 * state, nullable watch navigation, open handler and list state when it is built, and hands them
 * all to openDetails on each click.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.tv.TvWatchNavigation

internal class OpenFavoriteDetailsAction(
    private val favorite: EmbyMediaItem,
    private val state: EmbyUiState,
    private val watchNavigation: TvWatchNavigation?,
    private val onOpenItem: (EmbyMediaItem) -> Unit,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // The favorite is passed last, after the shared screen arguments, as openDetails takes it
        // positionally.
        openDetails(state, watchNavigation, onOpenItem, listState, favorite)
    }
}
