/*
 * Orders libraries by the rank that preferredLibraryRank gives each name, lower ranks first.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary

private class LibraryRankComparator(
    private val api: EmbyApi,
) : Comparator<EmbyLibrary> {
    override fun compare(left: EmbyLibrary, right: EmbyLibrary): Int {
        // The rank is looked up on every comparison, not once per library.
        val leftRank = api.preferredLibraryRank(left.name)
        val rightRank = api.preferredLibraryRank(right.name)
        return compareValues(leftRank, rightRank)
    }
}
