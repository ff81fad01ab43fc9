/*
 * On each invocation, hides the cloud dialog first, then runs the download callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class DownloadCloudClick(
    private val onDownloadCloud: () -> Unit,
    private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cloudDialogVisible.value = false
        onDownloadCloud()
    }
}
