package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridDetails
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

/**
 * The type check ignores case, so "episode" matches too. An index of 0 or -3 is sent as null.
 */
internal suspend fun EmbyViewModel.loadPlaybackDetails(
    session: EmbySession,
    item: EmbyMediaItem,
): TvHybridDetails {
    // The season number only applies to episodes; non-positive episode numbers are treated as unknown.
    return checkNotNull(hybrid.repository.details(
        session,
        item.id,
        if (item.type.equals("Episode", true)) item.parentIndexNumber else null,
        episode = item.indexNumber.takeIf { it > 0 },
    ))
}
