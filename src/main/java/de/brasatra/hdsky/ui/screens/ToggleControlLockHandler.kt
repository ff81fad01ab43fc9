/*
 * Flips the control lock and then forces the controls visible, so they show after both locking and
 * unlocking.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleControlLockHandler(
    private val controlLock: PlayerControlLockState,
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        controlLock.toggle()
        controlsVisible.value = true
    }
}
