/*
 * Click handler that opens the library settings by setting the shared visibility flag read by the
 * list and dialog.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenLibrarySettings(
  val librarySettingsVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    librarySettingsVisible.value = true
  }
}
