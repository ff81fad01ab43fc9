/*
 * Describes one feed option: its key, display label, amount and the stamina, mood and satiety
 * gains it gives.
 */
package de.brasatra.hdsky.model

data class HorseFeed(
    val key: String,
    val label: String,
    val amount: Long,
    val staminaGain: Int,
    val moodGain: Int,
    val satietyGain: Int
)
