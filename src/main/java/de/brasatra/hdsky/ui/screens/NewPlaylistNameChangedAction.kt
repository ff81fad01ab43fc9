/*
 * Copies each edit of the name field into newPlaylistName, which CreatePlaylistAction reads later.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class NewPlaylistNameChangedAction(
    private val newPlaylistName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        newPlaylistName.value = value
    }
}
