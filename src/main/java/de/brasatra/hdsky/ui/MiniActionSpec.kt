/*
 * Data class, so equality and copy cover key, label and amount.
 */
package de.brasatra.hdsky.ui

internal data class MiniActionSpec(
    val key: String,
    val label: String,
    val amount: Long
)
