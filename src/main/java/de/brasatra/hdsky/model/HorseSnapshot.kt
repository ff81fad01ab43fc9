/*
 * Immutable horse-game state whose defaults let it be built with no arguments; the daily feed and
 * walk counts sit beside caps that default to three and four.
 */
package de.brasatra.hdsky.model

data class HorseSnapshot(
    val balance: Long = 0,
    val horse: HorseProfile = HorseProfile(),
    val feeds: List<HorseFeed> = emptyList(),
    val feedCountToday: Int = 0,
    val feedMax: Int = 3,
    val walkCountToday: Int = 0,
    val walkMax: Int = 4,
    val playerRace: HorseRace = HorseRace(),
    val officialRace: HorseRace = HorseRace(),
    val recent: List<String> = emptyList(),
    val leaderboard: List<HorseLeaderboardEntry> = emptyList(),
)
