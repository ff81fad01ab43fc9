package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * Adapts closePlayer to a no-argument callback.
 */
private class ClosePlayerAction(
    private val receiver: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.closePlayer()
    }
}
