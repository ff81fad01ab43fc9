/*
 * Click handler that shows the search dialog by setting its shared visibility flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSearchDialog(
  val searchDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    searchDialogVisible.value = true
  }
}
