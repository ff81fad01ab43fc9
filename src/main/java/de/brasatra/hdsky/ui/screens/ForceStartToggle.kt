/*
 * Turns a switch's Boolean into a force-start command and passes it to the info action callback.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class ForceStartToggle(private val onInfoAction: (QbTorrentInfoCommand) -> Unit) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onInfoAction(QbTorrentInfoCommand.ForceStart(enabled))
    }
}
