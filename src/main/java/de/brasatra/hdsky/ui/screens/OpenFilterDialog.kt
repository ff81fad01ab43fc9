/*
 * Click handler that shows the filter dialog by setting its shared visibility flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenFilterDialog(
  val filterDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    filterDialogVisible.value = true
  }
}
