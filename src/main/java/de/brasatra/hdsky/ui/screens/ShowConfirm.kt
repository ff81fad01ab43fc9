/*
 * Shows the confirmation by setting the shared visibility state to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class ShowConfirm(private val confirmVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = true
    }
}
