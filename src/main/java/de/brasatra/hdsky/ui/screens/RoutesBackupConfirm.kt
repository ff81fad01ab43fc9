/*
 * Confirm action of the routes dialog. It closes the dialog, then opens the cloud dialog when a
 * cloud backup is available, or otherwise calls onBackupCloud.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyUiState

internal class RoutesBackupConfirm(
  val state: EmbyUiState,
  val onBackupCloud: () -> kotlin.Unit,
  val routesDialogVisible: MutableState<Boolean>,
  val cloudDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
      // Closing the routes dialog first means it is never left open alongside the cloud dialog.
      routesDialogVisible.value = false
      if (state.cloudBackupAvailable) cloudDialogVisible.value = true else onBackupCloud()
    }
}
