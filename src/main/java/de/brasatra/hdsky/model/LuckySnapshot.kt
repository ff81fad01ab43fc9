/*
 * Immutable lucky-spin state; by default it costs 2000 per spin, allows 100 spins and has no last
 * result.
 */
package de.brasatra.hdsky.model

data class LuckySnapshot(
    val freeSpins: Int = 0,
    val costPerSpin: Long = 2000,
    val maxSpins: Int = 100,
    val recent: List<GameHistoryEntry> = emptyList(),
    val prizes: List<LuckyPrize> = emptyList(),
    val lastResult: LuckySpinResult? = null,
)
