/*
 * Applies a confirmed favorite or played change to every copy of an item held in EmbyUiState.
 * applyPersonalFlags builds a mapper that sets the chosen flag and isPersonalStatePending on the
 * target, on items of the same media work, and on matching versions. applyConfirmedPersonal runs
 * that mapper over each list in the state and rebuilds the favorites list.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.sameMediaWork
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState

// Marks the item (and its matching versions) with the confirmed favorite or kept flag.
// Episodes only match by media work when the favorite flag is being set.
private fun applyPersonalFlags(
    target: EmbyMediaItem,
    favorite: Boolean,
    value: Boolean
): (EmbyMediaItem) -> EmbyMediaItem = { item ->
    val matches = item.id == target.id ||
        (sameMediaWork(item, target) && (favorite || !item.type.equals("Episode", ignoreCase = true)))
    val versions = item.versions.map { version ->
        if (
            version.id == target.id ||
            (sameMediaWork(version, target) && (favorite || !version.type.equals("Episode", ignoreCase = true)))
        ) {
            // Only the chosen flag changes; the other flag keeps its value, and pending is set in
            // both branches.
            if (favorite) version.copy(isFavorite = value, isPersonalStatePending = true)
            else version.copy(isPlayed = value, isPersonalStatePending = true)
        } else version
    }
    if (!matches) item.copy(versions = versions)
    else if (favorite) item.copy(isFavorite = value, isPersonalStatePending = true, versions = versions)
    else item.copy(isPlayed = value, isPersonalStatePending = true, versions = versions)
}

internal fun EmbyUiState.applyConfirmedPersonal(
    target: EmbyMediaItem,
    favorite: Boolean,
    value: Boolean
): EmbyUiState {
    // Binds target, favorite and value once, so each list below needs only a short call.
    fun EmbyMediaItem.withPersonalFlag(): EmbyMediaItem = applyPersonalFlags(target, favorite, value)(this)
    // Filtering after the mapper drops entries that end up unfavorited. For example, unfavoriting
    // removes the target and its same-work items from this list.
    val optimisticFavorites = favoriteItems.map { it.withPersonalFlag() }.filter { it.isFavorite }
    // Every list gets the same mapper, so each one shows the same flags for the item.
    return copy(
        items = items.map { it.withPersonalFlag() },
        homeSections = homeSections.map { it.copy(items = it.items.map { item -> item.withPersonalFlag() }) },
        detailItem = detailItem?.let { detail -> detail.withPersonalFlag() },
        detailVersions = detailVersions.map { it.withPersonalFlag() },
        detailSeasons = detailSeasons.map { season ->
            season.copy(episodes = season.episodes.map { item -> item.withPersonalFlag() })
        },
        playbackSeasons = playbackSeasons.map { season ->
            season.copy(episodes = season.episodes.map { item -> item.withPersonalFlag() })
        },
        favoriteItems = when {
            // A played change keeps favorites membership unchanged and only updates flags.
            !favorite -> favoriteItems.map { item -> item.withPersonalFlag() }
            // The target is prepended so a newly favorited item appears even if it was not yet in
            // the list. deduplicateFavoriteItems then handles any existing copy.
            value -> deduplicateFavoriteItems(listOf(target.withPersonalFlag()) + optimisticFavorites)
            else -> deduplicateFavoriteItems(optimisticFavorites)
        },
        librarySections = librarySections.map { it.copy(items = it.items.map { item -> item.withPersonalFlag() }) },
        recentItems = recentItems.map { recent -> recent.copy(item = recent.item.withPersonalFlag()) }
    )
}
