package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession
import kotlinx.coroutines.flow.update

// Drops the cached media content when the repository invalidates the active owner; library settings are kept.
internal fun TvHybridController.repositoryOwnerChanged(owner: EmbySession) {
    // The content is cleared only when the invalidated owner is still the current session, so a
    // late signal for another account changes nothing.
    if (session() == owner) state.update {
        it.copy(
            continueWatching = emptyList(), heroItem = null, librarySections = emptyList(),
            latestMovies = emptyList(), latestSeries = emptyList(), favoriteItems = emptyList(),
            playedItems = emptyList(), detailItem = null, detailSeasons = emptyList(), detailEpisodes = emptyList()
        )
    }
}
