/*
 * Applies playback's state transforms to the view model's state flow; update runs the transform
 * again if the value changed concurrently.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.flow.update

class PlaybackStateUpdater(
    private val viewModel: EmbyViewModel
) : ((EmbyUiState.() -> EmbyUiState) -> Unit) {
    override fun invoke(transform: EmbyUiState.() -> EmbyUiState) {
        viewModel._state.update { it.transform() }
    }
}
