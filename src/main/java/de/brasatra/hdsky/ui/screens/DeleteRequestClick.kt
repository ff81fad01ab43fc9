/*
 * Starts a delete request by collapsing the menu and raising the confirmation flag, so one click
 * switches both states.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DeleteRequestClick(
    private val menuExpanded: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        confirmDelete.value = true
    }
}
