package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class BackupCloudClick(
    private val onBackupCloud: () -> Unit,
    private val cloudDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hidden before the callback runs, so a callback that reopens the dialog keeps it open.
        cloudDialogVisible.value = false
        onBackupCloud()
    }
}
