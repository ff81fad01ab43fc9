/*
 * Summarises one round for a table entry. Only selected has a default, which is false.
 */
package de.brasatra.hdsky.model

data class GameTable(
    val roundId: Long,
    val phase: String,
    val ante: Long,
    val players: Int,
    val maxPlayers: Int,
    val pot: Long,
    val action: String,
    val selected: Boolean = false
)
