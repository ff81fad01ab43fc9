/*
 * Hides the playlist dialog by clearing the shared flag that ShowPlaylistDialogAction sets.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DismissPlaylistDialogAction(
    private val showPlaylistDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlaylistDialog.value = false
    }
}
