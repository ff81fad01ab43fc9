/*
 * Finds the playback history that belongs to a detail page and turns it into a resume label or a
 * start position. findDetailResumeEntry matches episodes to a series, or non-episodes to a movie,
 * and keeps the most recent entry, which detailPlaybackLabel then formats. resumePositionFor
 * instead takes the first matching entry in list order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem

internal fun findDetailResumeEntry(
    item: EmbyMediaItem,
    history: List<EmbyHistoryEntry>
): EmbyHistoryEntry? {
    return history
        .filter { entry ->
            if (item.type.equals("Series", ignoreCase = true)) {
                entry.item.matchesSeries(item)
            } else {
                entry.item.matchesMovie(item)
            }
        }
        .maxWithOrNull(
            compareBy<EmbyHistoryEntry> { it.lastPlayedAt }
                .thenBy { it.positionMs }
        )
}

internal fun detailPlaybackLabel(
    item: EmbyMediaItem,
    history: List<EmbyHistoryEntry>
): String? {
    val entry = findDetailResumeEntry(item, history) ?: return null
    // Minutes are not wrapped into hours, so 754_000 ms gives "12:34" and 7_500_000 ms gives
    // "125:00".
    val position = "${entry.positionMs / 60_000}:${(entry.positionMs / 1_000 % 60).toString().padStart(2, '0')}"
    return if (item.type.equals("Series", ignoreCase = true)) {
        // An episode index of zero or below falls back to the plain label without an episode
        // number.
        entry.item.indexNumber
            .takeIf { it > 0 }
            ?.let { "继续观看第${it}集 · $position" }
            ?: "继续观看"
    } else {
        "继续观看 · $position"
    }
}

private fun EmbyMediaItem.matchesSeries(series: EmbyMediaItem): Boolean {
    if (!type.equals("Episode", ignoreCase = true)) return false
    return seriesId == series.id || mediaVersionKey(series) == mediaVersionKey(this)
}

private fun EmbyMediaItem.matchesMovie(movie: EmbyMediaItem): Boolean {
    if (type.equals("Episode", ignoreCase = true)) return false
    if (id == movie.id) return true
    // Titles must match after trimming, lowercasing and collapsing whitespace. A year of zero or
    // less on either side counts as unknown and does not block the match.
    return normalizeTitle(name) == normalizeTitle(movie.name) &&
        (movie.year <= 0 || year <= 0 || movie.year == year)
}

private fun normalizeTitle(value: String): String =
    value.trim().lowercase().replace(Regex("\\s+"), " ")

internal fun resumePositionFor(item: EmbyMediaItem, history: List<EmbyHistoryEntry>): Long =
    history.firstOrNull {
        // Episodes also need a positive index and the same season and episode numbers. When
        // nothing matches, the position is 0.
        mediaVersionKey(it.item) == mediaVersionKey(item) &&
            (!item.type.equals("Episode", ignoreCase = true) ||
                item.indexNumber > 0 &&
                item.parentIndexNumber == it.item.parentIndexNumber &&
                item.indexNumber == it.item.indexNumber)
    }?.positionMs ?: 0L
