/*
 * Lazy list entry rendering the music search bar with the captured state's searchQuery, handing
 * query changes and search requests to the given callbacks.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicHomeSearchItem(
    private val state: EmbyMusicUiState,
    private val onQueryChange: (String) -> Unit,
    private val onSearch: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        MusicSearchBar(state.searchQuery, onQueryChange, onSearch)
    }
}
