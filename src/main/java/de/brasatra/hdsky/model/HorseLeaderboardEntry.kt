/*
 * Holds one leaderboard row, with defaults equal to the fallbacks that parseHorseLeaderboard
 * applies.
 */
package de.brasatra.hdsky.model

data class HorseLeaderboardEntry(
    val ownerName: String = "神秘马主",
    val horseName: String = "系统新手马",
    val level: Int = 1,
    val trainingPoints: Long = 0,
    val wins: Int = 0,
    val races: Int = 0,
    val isDead: Boolean = false
)
