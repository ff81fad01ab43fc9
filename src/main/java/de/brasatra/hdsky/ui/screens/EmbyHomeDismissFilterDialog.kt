/*
 * Closes the filter dialog by clearing its shared visibility flag, and changes nothing else.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class EmbyHomeDismissFilterDialog(
    private val filterDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        filterDialogVisible.value = false
    }
}
