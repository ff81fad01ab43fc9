/*
 * Closes the cloud dialog by clearing its shared visibility flag when invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DismissCloudDialog(
    private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cloudDialogVisible.value = false
    }
}
