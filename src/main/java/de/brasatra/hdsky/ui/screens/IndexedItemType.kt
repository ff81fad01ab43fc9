/*
 * Returns a null content type for every queue index, after indexing into the queue.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class IndexedItemType(
    private val queue: List<EmbyMediaItem>
) : Function1<Int, Any?> {
    // Queue entries carry no content type.
    override fun invoke(
        index: Int
    ): Any? {
        queue[index]
        return null
    }
}
