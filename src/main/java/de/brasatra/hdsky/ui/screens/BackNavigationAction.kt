/*
 * Picks a back action from how deep the browse path is.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicUiState

private class BackNavigationAction(
    private val state: EmbyMusicUiState,
    private val onGoBackBrowse: () -> Unit,
    private val onGoBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With one or zero path entries, onGoBack runs instead of onGoBackBrowse.
        if (state.browsePath.size > 1) onGoBackBrowse() else onGoBack()
    }
}
