package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

/**
 * Adds the captured selectedGame and a no-op completion; the seconds and table count pass through
 * as given.
 */
internal class GameAutoStartAction(
    private val onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
    private val state: PortalUiState,
) : (Boolean, Long, Int) -> Unit {
    override fun invoke(enabled: Boolean, minActiveSeconds: Long, activeTableCount: Int) {
        onSetGameAutoStart(state.selectedGame, enabled, minActiveSeconds, activeTableCount, GameAutoStartNoOp)
    }
}
