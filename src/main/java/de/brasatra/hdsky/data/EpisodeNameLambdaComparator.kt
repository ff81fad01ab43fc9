/*
 * Adds item name as a tie-breaker after the previous comparator, which decides first.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeNameLambdaComparator(
    private val previous: Comparator<EmbyMediaItem>,
) : Comparator<EmbyMediaItem> {
    override fun compare(left: EmbyMediaItem, right: EmbyMediaItem): Int {
        val compare = previous.compare(left, right)
        if (compare != 0) return compare
        // Names compare with String.compareTo, so uppercase letters sort before lowercase ones.
        return compareValues(left.name, right.name)
    }
}
