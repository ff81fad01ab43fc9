package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * Gives every home row item the same null content type.
 */
private object HomeRowDefaultContentType : (EmbyMediaItem) -> Nothing? {
    /**
     * Returns `null`, the default content type for home row items.
     * @param item The media item.
     * @return `null`
     */
    override fun invoke(item: EmbyMediaItem): Nothing? =
        null
}
