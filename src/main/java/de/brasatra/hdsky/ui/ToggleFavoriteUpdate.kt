/*
 * Maps any input item to the fixed updated item, discarding the input.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem

private class ToggleFavoriteUpdate(private val updatedItem: EmbyMediaItem) :
    (EmbyMediaItem) -> EmbyMediaItem {
    override fun invoke(item: EmbyMediaItem): EmbyMediaItem = updatedItem
}
