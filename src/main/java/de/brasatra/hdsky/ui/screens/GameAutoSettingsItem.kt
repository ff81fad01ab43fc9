/*
 * Renders the auto-signup and auto-start panel as one lazy list item, reading its settings from
 * the current game in state. The two action objects bind state.selectedGame, so the panel's
 * callbacks only supply the values it edits.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameAutoSignupSettings
import de.brasatra.hdsky.model.GameAutoStartSettings
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState

private class GameAutoSettingsItem(
    private val state: PortalUiState,
    private val onSetGameAutoSignup: (GameKind, Boolean, Long, Long, Int, (Boolean) -> Unit) -> Unit,
    private val onSetGameAutoStart: (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() = GameAutoSignupPanel(
        state.selectedGame,
        state.game?.autoSignup ?: GameAutoSignupSettings(),
        state.game?.minAmount ?: 100L,
        state.game?.maxAmount ?: 10_000L,
        state.game?.autoStart ?: GameAutoStartSettings(),
        state.busy,
        GameAutoSignupAction(onSetGameAutoSignup, state),
        GameAutoStartAction(onSetGameAutoStart, state),
    )
}
