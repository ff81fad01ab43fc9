package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyUiState

/**
 * Backup click handler. Given a [state] that reports a cloud backup available, it opens the cloud
 * dialog; otherwise it runs onBackupCloud.
 */
internal class BackupCloudClick(
    private val onBackupCloud: () -> Unit,
    private val cloudDialogVisible: MutableState<Boolean>,
    private val state: EmbyUiState? = null,
) : () -> Unit {
    constructor(state: EmbyUiState, onBackupCloud: () -> Unit, cloudDialogVisible: MutableState<Boolean>) :
        this(onBackupCloud, cloudDialogVisible, state)

    override fun invoke() {
        if (state?.cloudBackupAvailable == true) {
            cloudDialogVisible.value = true
            return
        }
        // Hidden before the callback runs, so a callback that reopens the dialog keeps it open.
        cloudDialogVisible.value = false
        onBackupCloud()
    }
}
