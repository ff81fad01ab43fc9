/*
 * Pairs a today board with a total board, both defaulting to empty boards.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardPair(
    val today: GameLeaderboardBoard = GameLeaderboardBoard(),
    val total: GameLeaderboardBoard = GameLeaderboardBoard()
)
