/*
 * Returns a snapshot of the view model's current UI state each time it is invoked.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

class PagePrefetchStateProvider(
    private val viewModel: EmbyViewModel
) : () -> EmbyUiState {
    override fun invoke(): EmbyUiState = viewModel._state.value
}
