/*
 * Dismiss handler that hides the routes dialog by setting its shared visibility flag to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseRoutesDialog(
  val routesDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    routesDialogVisible.value = false
  }
}
