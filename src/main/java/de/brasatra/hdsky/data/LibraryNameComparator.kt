/*
 * Orders libraries by name when the previous comparator ties.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary

private class LibraryNameComparator(
    private val previous: Comparator<EmbyLibrary>,
) : Comparator<EmbyLibrary> {
    override fun compare(left: EmbyLibrary, right: EmbyLibrary): Int {
        val preferredCompare = previous.compare(left, right)
        if (preferredCompare != 0) return preferredCompare
        // Names are trimmed and lowercased first, so " Movies" and "movies" tie and keep their
        // order under a stable sort.
        val leftName = left.name.trim().lowercase()
        val rightName = right.name.trim().lowercase()
        return compareValues(leftName, rightName)
    }
}
