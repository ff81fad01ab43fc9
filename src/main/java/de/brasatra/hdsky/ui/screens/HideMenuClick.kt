/*
 * Closes a menu by setting its shared expanded state to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class HideMenuClick(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
