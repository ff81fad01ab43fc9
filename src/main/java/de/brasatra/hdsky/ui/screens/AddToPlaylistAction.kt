/*
 * Adds the captured item to the captured playlist by its id, then closes the playlist dialog by
 * setting its shared flag to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbyMediaItem

private class AddToPlaylistAction(
    private val onAddToPlaylist: (EmbyMediaItem, String) -> Unit,
    private val selectedItem: EmbyMediaItem,
    private val playlist: EmbyMediaItem,
    private val showPlaylistDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onAddToPlaylist(selectedItem, playlist.id)
        showPlaylistDialog.value = false
    }
}
