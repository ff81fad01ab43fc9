/*
 * Wraps LobbyHero in a private composable and forwards every argument unchanged, including the
 * chat open and enabled flags and the toggle callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.GameLobbyUiState

@Composable
private fun LobbyHeroItem(
    state: PortalUiState,
    lobbyState: GameLobbyUiState,
    chatOpen: Boolean,
    chatEnabled: Boolean,
    onChatToggle: (Boolean) -> Unit,
) {
    LobbyHero(
        state = state,
        lobbyState = lobbyState,
        chatOpen = chatOpen,
        chatEnabled = chatEnabled,
        onChatToggle = onChatToggle
    )
}
