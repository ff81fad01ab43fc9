package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Content-type lookup for a home row: maps an item index to `contentType(items[index])`.
 */
private class HomeRowContentTypeLookup(
    private val contentType: (EmbyMediaItem) -> Any?,
    private val items: List<EmbyMediaItem>,
) : (Int) -> Any? {
    /**
     * Returns the content type for the media row item at the given index.
     * @param index The index of the media row item.
     * @return The content type for the media row item at the given index.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
