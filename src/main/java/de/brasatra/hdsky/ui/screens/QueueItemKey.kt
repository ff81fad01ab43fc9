/*
 * Keys each queue row by its item id alone and ignores the index, so id 42 gives queue-42.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class QueueItemKey : Function2<Int, EmbyMediaItem, Any> {
    override fun invoke(
        index: Int,
        item: EmbyMediaItem
    ): Any {
        return "queue-${item.id}"
    }
}
