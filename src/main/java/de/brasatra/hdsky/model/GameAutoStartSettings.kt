/*
 * Immutable auto-start settings with a single bet amount and a runningRoundId that defaults to 0.
 */
package de.brasatra.hdsky.model

data class GameAutoStartSettings(
    val enabled: Boolean = false,
    val amount: Long = 100,
    val remainingRounds: Int = 0,
    val maxRounds: Int = 100,
    val runningRoundId: Long = 0,
    val lastError: String = "",
)
