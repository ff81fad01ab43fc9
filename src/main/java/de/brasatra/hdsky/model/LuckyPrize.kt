/*
 * Immutable description of one prize; only key has a default, which is empty.
 */
package de.brasatra.hdsky.model

data class LuckyPrize(
    val key: String = "",
    val icon: String,
    val label: String,
    val description: String,
)
