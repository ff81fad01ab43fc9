/*
 * Unlocks the controls and then sets them visible, so the player controls appear as soon as the
 * lock is lifted.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class UnlockControlsHandler(
    private val controlLock: PlayerControlLockState,
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        controlLock.unlock()
        controlsVisible.value = true
    }
}
