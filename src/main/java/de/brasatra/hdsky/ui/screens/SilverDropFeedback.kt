/*
 * Carries an identified silver amount with fractional x and y positions.
 */
package de.brasatra.hdsky.ui.screens

internal data class SilverDropFeedback(
    val id: String,
    val amount: Long,
    val xFraction: Float,
    val yFraction: Float,
)
