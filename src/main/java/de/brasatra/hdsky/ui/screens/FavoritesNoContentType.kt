/*
 * Reports a null content type for every favorite, so all favorites share one type.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

internal object FavoritesNoContentType : (EmbyMediaItem) -> Nothing? {
    override fun invoke(favorite: EmbyMediaItem) = null
}
