/*
 * Each call writes true into the shared legacy-mode holder, and this callback never resets it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Switches to legacy mode.
internal class TvMultiEmbyLegacyOn(
    private val legacyModeDelegate: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        legacyModeDelegate.value = true
    }
}
