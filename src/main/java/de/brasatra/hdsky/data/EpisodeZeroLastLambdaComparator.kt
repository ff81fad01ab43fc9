/*
 * Moves items with index number 0 after all others. All other pairs compare equal, so a stable
 * sort keeps their order.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

private class EpisodeZeroLastLambdaComparator : Comparator<EmbyMediaItem> {
    override fun compare(left: EmbyMediaItem, right: EmbyMediaItem): Int {
        // A null index number is not equal to 0, so such items stay with the earlier group.
        val leftSpecial = left.indexNumber == 0
        val rightSpecial = right.indexNumber == 0
        // Same rule as EpisodeZeroLastComparator: index 0 last.
        return compareValues(leftSpecial, rightSpecial)
    }
}
