/*
 * Keys a poster row by its first item's id, so every empty row gets the same key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal object PosterRowKey : (List<EmbyMediaItem>) -> String {
    override fun invoke(row: List<EmbyMediaItem>): String =
        "poster-row-${row.firstOrNull()?.id.orEmpty()}"
}
