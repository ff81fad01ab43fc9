/*
 * Immutable game event; actor, amount and total default to empty or zero.
 */
package de.brasatra.hdsky.model

data class GameEvent(
    val id: String,
    val type: String,
    val label: String,
    val actorName: String = "",
    val amount: Long = 0,
    val total: Double = 0.0,
)
