/*
 * Sorts seasons in ascending order of indexNumber using compareValues.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySeason

private class SeasonIndexComparator<T : EmbySeason> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.indexNumber, b.indexNumber)
}
