/*
 * Supplies the view model's initial UI state as a function that takes no arguments.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

private class InitialStateProvider(
    private val viewModel: EmbyViewModel,
) : () -> EmbyUiState {
    override fun invoke(): EmbyUiState = viewModel.initialState()
}
