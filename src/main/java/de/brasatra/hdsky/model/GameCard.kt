/*
 * Immutable card; value is optional and cards default to face up.
 */
package de.brasatra.hdsky.model

data class GameCard(
    val id: String,
    val rank: String,
    val suit: String,
    val symbol: String,
    val color: String,
    val value: Double? = null,
    val faceUp: Boolean = true,
)
