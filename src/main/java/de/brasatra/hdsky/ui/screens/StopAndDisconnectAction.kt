/*
 * Wraps the cast controller's stopAndDisconnect as a callback that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.cast.EmbyCastController

private class StopAndDisconnectAction(
    private val controller: EmbyCastController,
) : () -> Unit {
    override fun invoke() {
        controller.stopAndDisconnect()
    }
}
