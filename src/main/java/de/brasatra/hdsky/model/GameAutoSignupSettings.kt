/*
 * Immutable auto-signup settings; defaults are disabled, amounts from 100 to 10,000, and at most
 * 100 rounds.
 */
package de.brasatra.hdsky.model

data class GameAutoSignupSettings(
    val enabled: Boolean = false,
    val minAmount: Long = 100,
    val maxAmount: Long = 10_000,
    val remainingRounds: Int = 0,
    val maxRounds: Int = 100,
    val lastError: String = "",
)
