/*
 * Runs deduplicateFavoriteItems on a fixed favorites list as a suspend function of a scope it
 * ignores.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem
import kotlinx.coroutines.CoroutineScope

private class EmbyDeduplicatedFavorites(
    private val favoriteItems: List<EmbyMediaItem>,
) : suspend (CoroutineScope) -> List<EmbyMediaItem> {
    override suspend fun invoke(scope: CoroutineScope): List<EmbyMediaItem> =
        deduplicateFavoriteItems(favoriteItems)
}
