/*
 * Lazy list item rendering the table list for the selected game. It passes the whole state and
 * both callbacks to GameTableList unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameTable
import de.brasatra.hdsky.model.PortalUiState

private class GameTableListItem(
    private val state: PortalUiState,
    private val onOpenTable: (GameKind, GameTable, Boolean, Long) -> Unit,
    private val onAction: (String, Long, Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() = GameTableList(state.selectedGame, state, onOpenTable, onAction)
}
