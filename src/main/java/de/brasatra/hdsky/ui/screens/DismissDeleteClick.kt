/*
 * Cancels a pending deletion by clearing the confirmation flag without calling any delete
 * callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DismissDeleteClick(
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
