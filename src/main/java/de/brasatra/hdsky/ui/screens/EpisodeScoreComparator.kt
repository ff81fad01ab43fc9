/*
 * Orders subtitle files by their episode score against the given media item, highest first:
 * right's score is compared before left's, which reverses natural ascending order.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.PublicSubtitleFile
import de.brasatra.hdsky.data.subtitleEpisodeScore
import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeScoreComparator(
    private val item: EmbyMediaItem,
) : Comparator<PublicSubtitleFile> {
    override fun compare(
        left: PublicSubtitleFile,
        right: PublicSubtitleFile,
    ): Int =
        compareValues(
            subtitleEpisodeScore(right.name, item),
            subtitleEpisodeScore(left.name, item),
        )
}
