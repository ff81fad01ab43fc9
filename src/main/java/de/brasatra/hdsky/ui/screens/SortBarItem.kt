package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState

internal class SortBarItem(
    private val state: EmbyUiState,
    private val onSetSortMode: (EmbySortMode) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The bar only shows the current sort mode. A new choice goes out through the callback and
        // is not kept here.
        TvSortBar(state.sortMode, onSetSortMode)
    }
}
