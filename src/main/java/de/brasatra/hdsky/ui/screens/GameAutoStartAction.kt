package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

/**
 * Adds the captured selectedGame and a no-op completion; the amount and rounds pass through as
 * given.
 */
internal class GameAutoStartAction(
    private val onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
    private val state: PortalUiState,
) : (Boolean, Long, Int) -> Unit {
    override fun invoke(enabled: Boolean, amount: Long, rounds: Int) {
        onSetGameAutoStart(state.selectedGame, enabled, amount, rounds, GameAutoStartNoOp)
    }
}
