/*
 * Breaks ties left by the previous comparator by comparing item names, so it refines an existing
 * order.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeNameComparator(
    private val previous: Comparator<EmbyMediaItem>,
) : Comparator<EmbyMediaItem> {
    override fun compare(left: EmbyMediaItem, right: EmbyMediaItem): Int {
        val compare = previous.compare(left, right)
        if (compare != 0) return compare
        // String comparison is case-sensitive, so "B" sorts before "a".
        return compareValues(left.name, right.name)
    }
}
