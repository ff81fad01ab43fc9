/*
 * Immutable record of one drop: id, index, fractional position, expiry time and claiming flag.
 */
package de.brasatra.hdsky.ui.screens

internal data class ActiveSilverDrop(
    val id: String,
    val index: Int,
    val xFraction: Float,
    val targetYFraction: Float,
    val expiresAtElapsedMs: Long,
    val claiming: Boolean = false,
)
