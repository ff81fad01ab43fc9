/*
 * Lazy list item showing the leaderboard snapshot; the game kind is fixed to LUCKY rather than
 * taken from any state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.GameLeaderboardUiState

private class GameLeaderboardItem(
    private val leaderboardState: GameLeaderboardUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() = GameLeaderboardSection(GameKind.LUCKY, leaderboardState.snapshot)
}
