/*
 * Click handler that shows the routes dialog by setting its shared visibility flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenRoutesDialog(
  val routesDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    routesDialogVisible.value = true
  }
}
