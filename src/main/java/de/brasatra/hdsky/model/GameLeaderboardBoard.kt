/*
 * Holds one leaderboard's period, label, user and round totals and rows; every field defaults to
 * empty or zero.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardBoard(
    val period: String = "",
    val label: String = "",
    val totalUsers: Int = 0,
    val totalRounds: Int = 0,
    val rows: List<GameLeaderboardRow> = emptyList()
)
