/*
 * Binds a bet kind to a pause callback as a Boolean handler; the incoming Boolean is ignored.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceBetKind

private class PauseToggle(
    private val onTogglePause: (DiceBetKind) -> Unit,
    private val kind: DiceBetKind,
) : (Boolean) -> Unit {
    override fun invoke(paused: Boolean) {
        onTogglePause(kind)
    }
}
