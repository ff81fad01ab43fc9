package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Maps a lazy-list index to its item key; the index must be within items.
 */
private class HomeRowKeyLookup(
    private val key: (EmbyMediaItem) -> Any?,
    private val items: List<EmbyMediaItem>,
) : (Int) -> Any? {
    /**
     * Returns the key for the media row item at the given index.
     * @param index The index of the media row item.
     * @return The key for the media row item at the given index.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
