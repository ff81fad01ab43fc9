/*
 * Holds one race round's state: its id, the amount, the entrant count against its cap, whether
 * joined, and its status and last result texts.
 */
package de.brasatra.hdsky.model

data class HorseRace(
    val active: Boolean = false,
    val roundId: Long = 0,
    val amount: Long = 0,
    val entrants: Int = 0,
    val maxEntrants: Int = 0,
    val joined: Boolean = false,
    val status: String = "等待开局",
    val lastResult: String = ""
)
