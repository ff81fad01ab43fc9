package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeIndexComparator(
    private val previous: Comparator<EmbyMediaItem>,
) : Comparator<EmbyMediaItem> {
    override fun compare(left: EmbyMediaItem, right: EmbyMediaItem): Int {
        val compare = previous.compare(left, right)
        if (compare != 0) return compare
        // Used only on a tie from previous; lower index numbers sort first.
        return compareValues(left.indexNumber, right.indexNumber)
    }
}
