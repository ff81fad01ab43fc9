/*
 * Passes false to the controller to stop and disconnect the cast, then runs the close callback, so
 * each close ends casting first.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.cast.EmbyCastController

internal class StopCastAndCloseHandler(
    private val castController: EmbyCastController,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        castController.stopAndDisconnect(false)
        onClose()
    }
}
