/*
 * Creates a playlist named by whatever newPlaylistName holds when invoked, not at construction,
 * passing the selected item along, then hides the playlist dialog.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbyMediaItem

private class CreatePlaylistAction(
    private val onCreatePlaylist: (EmbyMediaItem, String) -> Unit,
    private val selectedItem: EmbyMediaItem,
    private val newPlaylistName: MutableState<String>,
    private val showPlaylistDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onCreatePlaylist(selectedItem, newPlaylistName.value)
        showPlaylistDialog.value = false
    }
}
