/*
 * Describes one stop; by default it is not rare and has a fixed icon and label.
 */
package de.brasatra.hdsky.model

data class LuckyStop(
    val key: String = "",
    val icon: String = "✦",
    val label: String = "奖励",
    val rare: Boolean = false
)
