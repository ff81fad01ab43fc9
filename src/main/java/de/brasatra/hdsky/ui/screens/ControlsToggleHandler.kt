/*
 * Flips a shared Compose visibility flag each time it is invoked as a callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ControlsToggleHandler(
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        controlsVisible.value = !controlsVisible.value
    }
}
