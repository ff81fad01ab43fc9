/*
 * Click callback that passes the media item behind the given hero artwork to onOpen.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.EmbyHeroArtwork
import de.brasatra.hdsky.model.EmbyMediaItem

private class OpenArtworkAction(
    private val onOpen: (EmbyMediaItem) -> Unit,
    private val art: EmbyHeroArtwork,
) : () -> Unit {
    override fun invoke() {
        onOpen(art.item)
    }
}
