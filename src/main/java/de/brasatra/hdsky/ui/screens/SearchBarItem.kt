/*
 * Adds the search bar as one lazy-list row showing the state's current query.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import de.brasatra.hdsky.model.EmbyMusicUiState

private fun LazyListScope.SearchBarItem(
    state: EmbyMusicUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    item {
        // The arguments are positional, so their order must match MusicSearchBar's parameters.
        MusicSearchBar(
            state.searchQuery,
            onQueryChange,
            onSearch,
        )
    }
}
