/*
 * Opens a menu by setting its shared expanded state to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowMenuClick(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
