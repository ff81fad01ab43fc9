/*
 * Applies a transform to the view model's state through update, which runs the transform again if
 * the value changed in the meantime.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.flow.update

class MediaActionsStateUpdater(
    private val viewModel: EmbyViewModel
) : ((EmbyUiState.() -> EmbyUiState) -> Unit) {
    override fun invoke(transform: EmbyUiState.() -> EmbyUiState) {
        viewModel._state.update { it.transform() }
    }
}
