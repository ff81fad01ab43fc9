/*
 * Turns an (index, item) key function into an index-only one by reading the item from the queue.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class IndexedItemKey(
    private val key: Function2<Int, EmbyMediaItem, Any>,
    private val queue: List<EmbyMediaItem>
) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any {
        return key(index, queue[index])
    }
}
