/*
 * Draws the library header at the top of the home list. Its settings action only sets the shared
 * librarySettingsVisible state to true, and whatever reads that state reacts to it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.model.EmbyUiState

internal class EmbyHomeLibraryHeaderItem(
    private val state: EmbyUiState,
    private val librarySettingsVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LibraryHomeHeader(
            state = state,
            onOpenSettings = { librarySettingsVisible.value = true },
        )
    }
}
