/*
 * Submits a search: it hides the search dialog first and then runs onSearch.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchSubmit(
  val onSearch: () -> kotlin.Unit,
  val searchDialogVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    // The flag is cleared before onSearch runs, so the dialog is hidden even if onSearch throws.
    searchDialogVisible.value = false
    onSearch()
  }
}
