/*
 * Shows the horse snapshot's leaderboard as one lazy-list item; Content extends LazyItemScope, so
 * only an item block can call it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.HorseSnapshot

internal class HorseLeaderboardItem(
    private val horse: HorseSnapshot
) {
    @Composable
    fun LazyItemScope.Content() {
        HorseLeaderboardSection(horse.leaderboard)
    }
}
