/*
 * Lazy list entry that draws the music library row from the libraries in the captured state,
 * passing onOpenLibrary through unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMusicUiState

internal class MusicHomeLibraryRowItem(
    private val state: EmbyMusicUiState,
    private val onOpenLibrary: (EmbyLibrary) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The state is fixed at construction, so showing changed libraries needs a new instance.
        MusicLibraryRow(state.libraries, onOpenLibrary)
    }
}
