/*
 * Holds one leaderboard row's label and counters, with every counter defaulting to zero.
 */
package de.brasatra.hdsky.model

data class GameLeaderboardRow(
    val label: String,
    val netAmount: Long = 0L,
    val silverGain: Long = 0L,
    val wins: Int = 0,
    val games: Int = 0,
    val spins: Int = 0
)
