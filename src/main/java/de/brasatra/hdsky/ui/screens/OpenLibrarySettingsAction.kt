/*
 * Acts as a no-argument callback that sets the given visibility flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenLibrarySettingsAction(
    private val librarySettingsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        librarySettingsVisible.value = true
    }
}
