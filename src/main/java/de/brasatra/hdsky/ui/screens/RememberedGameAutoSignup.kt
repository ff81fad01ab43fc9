/*
 * Holds a minAmount to maxAmount range and a rounds count, with no bounds checked here.
 */
package de.brasatra.hdsky.ui.screens

data class RememberedGameAutoSignup(
    val minAmount: Long,
    val maxAmount: Long,
    val rounds: Int
)
