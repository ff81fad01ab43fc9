/*
 * Backup click handler. When the state reports a cloud backup available, it opens the cloud
 * dialog; otherwise it calls onBackupCloud directly.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyUiState

internal class BackupCloudClick(
  val state: EmbyUiState,
  val onBackupCloud: () -> kotlin.Unit,
  val cloudDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    if (state.cloudBackupAvailable) cloudDialogVisible.value = true else onBackupCloud()
  }
}
