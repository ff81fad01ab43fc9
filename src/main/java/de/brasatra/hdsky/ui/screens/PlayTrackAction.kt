/*
 * Starts playback of the item captured at construction through the onPlayTrack callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private class PlayTrackAction(
    private val onPlayTrack: (EmbyMediaItem) -> Unit,
    private val selectedItem: EmbyMediaItem,
) : () -> Unit {
    override fun invoke() = onPlayTrack(selectedItem)
}
