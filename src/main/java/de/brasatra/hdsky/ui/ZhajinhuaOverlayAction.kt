/*
 * Immutable data for one overlay action: key, label, amount, icon.
 */
package de.brasatra.hdsky.ui

data class ZhajinhuaOverlayAction(
    val key: String,
    val label: String,
    val amount: Long,
    val icon: String,
)
