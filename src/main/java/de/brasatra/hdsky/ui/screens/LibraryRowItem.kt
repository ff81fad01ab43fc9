/*
 * Renders the item group at a given lazy-list index through TvExternalRow, wrapping each media
 * item with the shelf account's origin.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalShelf
import de.brasatra.hdsky.model.EmbyMediaItem

@Composable
fun LazyItemScope.LibraryRowItem(
    index: Int,
    items: List<List<EmbyMediaItem>>,
    onOpen: (TvEmbyWork) -> Unit,
    shelf: TvExternalShelf,
) {
    // Throws if index is outside items, and the mapping is rebuilt on every recomposition.
    TvExternalRow(
        null,
        works = items[index].map { TvEmbyWork(shelf.account.origin, it) },
        onOpen = onOpen,
    )
}
