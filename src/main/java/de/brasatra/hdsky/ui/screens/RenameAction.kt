/*
 * Sends a rename command using the name state's value as read at invocation, so it includes all
 * edits made before.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class RenameAction(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onInfoAction(QbTorrentInfoCommand.Rename(name.value))
}
