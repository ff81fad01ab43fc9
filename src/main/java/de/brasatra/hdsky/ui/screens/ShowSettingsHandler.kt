/*
 * Turns the settings flag on when invoked; it never sets it back to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowSettingsHandler(
    private val settingsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settingsVisible.value = true
    }
}
