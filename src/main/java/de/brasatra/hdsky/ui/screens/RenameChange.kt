/*
 * Callback object that stores each new text value in the shared rename state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameChange(
    private val renameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        renameState.value = value
    }
}
