/*
 * Gives playback a snapshot of the view model's current UI state on each call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

class PlaybackStateProvider(
    private val viewModel: EmbyViewModel
) : () -> EmbyUiState {
    override fun invoke(): EmbyUiState = viewModel._state.value
}
