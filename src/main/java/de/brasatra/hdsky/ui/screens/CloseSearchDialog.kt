/*
 * Dismiss handler that hides the search dialog by setting its shared visibility flag to false.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseSearchDialog(
  val searchDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    searchDialogVisible.value = false
  }
}
