/*
 * Immutable daily summary; its numbers default to zero except the two limits.
 */
package de.brasatra.hdsky.model

/**
 * net is passed in as given, not computed from income minus expense.
 */
data class TodayInfo(
    val available: Boolean = false,
    val income: Long = 0L,
    val expense: Long = 0L,
    val net: Long = 0L,
    val remainingDrops: String = "聊天 3 · 游戏 3",
    val freeSpins: Int = 0,
    val freeSpinLimit: Int = 10,
    val randomDropTotal: Long = 0L,
    val randomDropThreshold: Long = 2000L,
    val medalDurations: String = "无",
)
