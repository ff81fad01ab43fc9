/*
 * A function that ignores its argument and always returns the stored item.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

private class ReturnItem(private val item: EmbyMediaItem) : (EmbyMediaItem) -> EmbyMediaItem {
    override fun invoke(ignored: EmbyMediaItem): EmbyMediaItem = item
}
