/*
 * Sorts files newest first by swapping the arguments when comparing their last-modified times.
 */
package de.brasatra.hdsky.ui.screens

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(
        a: File,
        b: File,
    ): Int = compareValues(b.lastModified(), a.lastModified())
}
