/*
 * Orders items by dateCreated, newest first, by swapping the arguments to compareValues; an
 * argument that is not an EmbyMediaItem throws ClassCastException.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

// Heroes show versions newest-first.
internal class DateCreatedDescendingA<T : Any> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((right as EmbyMediaItem).dateCreated, (left as EmbyMediaItem).dateCreated)
}
