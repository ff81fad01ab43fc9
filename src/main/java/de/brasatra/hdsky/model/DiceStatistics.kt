/*
 * Per-kind dice statistics; by default every DiceBetKind entry starts with a zero streak and false
 * exactness.
 */
package de.brasatra.hdsky.model

data class DiceStatistics(
    val missingStreaks: Map<DiceBetKind, Int> = DiceBetKind.entries.associateWith { 0 },
    val exactKinds: Map<DiceBetKind, Boolean> = DiceBetKind.entries.associateWith { false },
    val historyCount: Int = 0,
    val historyComplete: Boolean = false,
)
