/*
 * Orders subtitle entries so those whose names score higher against the given media item come
 * first.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.PublicSubtitleEntry
import de.brasatra.hdsky.data.subtitleEpisodeScore
import de.brasatra.hdsky.model.EmbyMediaItem

class SubtitleScoreDescendingComparator(
    private val item: EmbyMediaItem,
) : Comparator<PublicSubtitleEntry> {
    override fun compare(
        first: PublicSubtitleEntry,
        second: PublicSubtitleEntry,
    ): Int {
        val firstScore = subtitleEpisodeScore(first.name, item)
        val secondScore = subtitleEpisodeScore(second.name, item)
        // Swapped arguments sort descending: scores 3 and 7 give a positive result, so the 7 entry
        // comes first; equal scores give zero.
        return compareValues(secondScore, firstScore)
    }
}
