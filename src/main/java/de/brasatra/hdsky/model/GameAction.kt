/*
 * Describes an action with a key, label, amount and confirmation flags.
 */
package de.brasatra.hdsky.model

data class GameAction(
    val key: String,
    val label: String,
    val amount: Long = 0,
    val destructive: Boolean = false,
    val confirm: Boolean = false,
)
