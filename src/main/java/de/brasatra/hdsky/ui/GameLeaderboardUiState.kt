/*
 * Immutable screen state whose defaults, an empty snapshot and no error, are what reset restores.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameLeaderboardSnapshot

data class GameLeaderboardUiState(
    val loading: Boolean = false,
    val snapshot: GameLeaderboardSnapshot = GameLeaderboardSnapshot(),
    val error: String? = null
)
