/*
 * Groups today and total board pairs for zhajinhua, tenhalf and lucky; a default snapshot holds
 * only empty boards.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardSnapshot(
    val zhajinhua: GameLeaderboardPair = GameLeaderboardPair(),
    val tenhalf: GameLeaderboardPair = GameLeaderboardPair(),
    val lucky: GameLeaderboardPair = GameLeaderboardPair()
)
