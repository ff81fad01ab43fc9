/*
 * Immutable view of the lobby screen: the loading flag, per-game snapshots and optional error
 * text.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot

data class GameLobbyUiState(
    val loading: Boolean = false,
    val games: Map<GameKind, GameSnapshot> = emptyMap(),
    val error: String? = null
)
