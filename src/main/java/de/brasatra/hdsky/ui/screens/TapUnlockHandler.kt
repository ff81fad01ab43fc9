/*
 * Adapts a tap callback to the lock state; the tap position is ignored and only the unlock control
 * is shown.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.geometry.Offset

internal class TapUnlockHandler(
    private val controlLock: PlayerControlLockState,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        controlLock.showUnlockControl()
    }
}
