package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Stateless key selector for media rows; each item's key comes from mediaFocusKey.
 */
private object MediaRowFocusKey : (EmbyMediaItem) -> Any? {
    /**
     * Returns a key for the media row focus.
     * @param item The media item.
     * @return The key for the media row focus.
     */
    override fun invoke(item: EmbyMediaItem): Any? =
        mediaFocusKey(item)
}
