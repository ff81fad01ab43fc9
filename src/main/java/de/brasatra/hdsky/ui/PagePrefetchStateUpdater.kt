/*
 * Lets page prefetching change the view model's state; update runs the transform again if another
 * writer changed the value first.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyUiState

import kotlinx.coroutines.flow.update

class PagePrefetchStateUpdater(
    private val viewModel: EmbyViewModel
) : ((EmbyUiState.() -> EmbyUiState) -> Unit) {
    override fun invoke(transform: EmbyUiState.() -> EmbyUiState) {
        viewModel._state.update { it.transform() }
    }
}
