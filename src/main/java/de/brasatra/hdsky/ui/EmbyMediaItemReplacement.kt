/*
 * Returns a new UI state where every list entry, and the detail item, whose id matches the updated
 * item is replaced by it. Favorites also follow the updated item's isFavorite flag: it is added
 * when set and removed when cleared. Other lists keep their order and never gain or lose entries.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

internal fun EmbyUiState.replaceMediaItem(updated: EmbyMediaItem): EmbyUiState {
    fun EmbyMediaItem.replaceIfSameId(): EmbyMediaItem =
        if (id == updated.id) updated else this
    val replacedFavorites = favoriteItems.map { it.replaceIfSameId() }
    // The item is prepended even when the mapped list already holds it at its old position;
    // deduplicateFavoriteItems then handles the repeat.
    val updatedFavorites = if (updated.isFavorite) {
        deduplicateFavoriteItems(listOf(updated) + replacedFavorites)
    } else {
        // When unfavorited, every entry with this id is removed, not just replaced.
        deduplicateFavoriteItems(replacedFavorites.filter { it.id != updated.id })
    }
    return copy(
        favoriteItems = updatedFavorites,
        items = items.map { it.replaceIfSameId() },
        homeSections = homeSections.map { section ->
            section.copy(items = section.items.map { it.replaceIfSameId() })
        },
        librarySections = librarySections.map { section ->
            section.copy(items = section.items.map { it.replaceIfSameId() })
        },
        recentItems = recentItems.map { entry ->
            if (entry.item.id == updated.id) entry.copy(item = updated) else entry
        },
        detailItem = detailItem?.replaceIfSameId(),
    )
}
