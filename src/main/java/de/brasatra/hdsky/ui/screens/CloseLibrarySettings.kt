/*
 * Dismiss handler that hides the library settings by clearing their shared visibility flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseLibrarySettings(
  val librarySettingsVisible: MutableState<Boolean>
) : Function0<kotlin.Unit> {
  override operator fun invoke() {
    librarySettingsVisible.value = false
  }
}
