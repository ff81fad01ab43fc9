/*
 * Returns the same fixed key for any list, whatever its items.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal object PosterGridRowKey : (List<EmbyMediaItem>) -> String {
    override fun invoke(items: List<EmbyMediaItem>): String = "poster-grid-row"
}
