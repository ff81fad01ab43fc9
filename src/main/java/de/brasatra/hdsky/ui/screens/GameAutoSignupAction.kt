/*
 * Adapts the panel's four-value callback to onSetGameAutoSignup by putting the captured
 * selectedGame first and adding a completion that ignores the result.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

internal class GameAutoSignupAction(
    private val onSetGameAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
    private val state: PortalUiState,
) : (Boolean, Long, Long, Int) -> Unit {
    override fun invoke(enabled: Boolean, minAmount: Long, maxAmount: Long, tableCount: Int) {
        onSetGameAutoSignup(state.selectedGame, enabled, minAmount, maxAmount, tableCount, GameAutoSignupNoOp)
    }
}
