/*
 * Sorts the versions within each grouped title newest first by dateCreated, casting both arguments
 * to EmbyMediaItem.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal class DateCreatedDescendingB<T : Any> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((right as EmbyMediaItem).dateCreated, (left as EmbyMediaItem).dateCreated)
}
