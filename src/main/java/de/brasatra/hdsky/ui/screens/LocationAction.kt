/*
 * Sends a location command with the path state's value as it is when invoked, not when the object
 * is built.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class LocationAction(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val pathDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onInfoAction(QbTorrentInfoCommand.Location(pathDelegate.value))
}
