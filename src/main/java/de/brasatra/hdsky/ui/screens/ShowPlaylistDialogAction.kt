/*
 * Opens the playlist dialog by setting the flag the other dialog actions clear.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowPlaylistDialogAction(
    private val showPlaylistDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlaylistDialog.value = true
    }
}
