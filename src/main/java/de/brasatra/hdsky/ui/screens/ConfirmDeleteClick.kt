/*
 * Confirms deleting a server by closing the confirmation state, then passing the server's id to
 * onDeleteServer.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloaderServer

private class ConfirmDeleteClick(
    private val onDeleteServer: (String) -> Unit,
    private val server: DownloaderServer,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the callback runs, so it is reset even if onDeleteServer
        // throws.
        confirmDelete.value = false
        onDeleteServer(server.id)
    }
}
