/*
 * Hides the confirmation by setting the shared visibility state to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class HideConfirm(private val confirmVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = false
    }
}
