/*
 * Shows the detail hero as a lazy list item for the game currently selected in state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState

private class GameDetailHeroItem(
    private val state: PortalUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() = GameDetailHero(state.selectedGame, state)
}
