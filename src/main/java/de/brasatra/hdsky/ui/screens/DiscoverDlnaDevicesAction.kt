/*
 * Wraps DLNA device discovery on the cast controller as a callback that takes no arguments.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.cast.EmbyCastController

private class DiscoverDlnaDevicesAction(
    private val controller: EmbyCastController,
) : () -> Unit {
    override fun invoke() {
        controller.discoverDlnaDevices()
    }
}
