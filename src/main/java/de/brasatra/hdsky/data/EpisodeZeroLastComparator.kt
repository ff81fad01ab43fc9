package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeZeroLastComparator : Comparator<EmbyMediaItem> {
    override fun compare(left: EmbyMediaItem, right: EmbyMediaItem): Int {
        val leftSpecial = left.indexNumber == 0
        val rightSpecial = right.indexNumber == 0
        // false sorts before true, so index 0 goes last.
        return compareValues(leftSpecial, rightSpecial)
    }
}
