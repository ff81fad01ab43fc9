/*
 * Builds lazy-list item keys for favorites by prefixing the media focus key with "favorite-".
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.mediaFocusKey
import de.brasatra.hdsky.model.EmbyMediaItem

internal object FavoriteKey : (EmbyMediaItem) -> String {
    override fun invoke(favorite: EmbyMediaItem): String = "favorite-${mediaFocusKey(favorite)}"
}
