/*
 * Snapshot of a horse's level, race record, stamina, mood and satiety, experience, dead flag,
 * state label, and revive and rename costs; every field has a default.
 */
package de.brasatra.hdsky.model

data class HorseProfile(
    val name: String = "尚未认养",
    val level: Int = 1,
    val wins: Int = 0,
    val races: Int = 0,
    val stamina: Int = 0,
    val mood: Int = 0,
    val satiety: Int = 0,
    val exp: Long = 0,
    val isDead: Boolean = false,
    val stateLabel: String = "",
    val reviveCost: Long = 0,
    val renameCost: Long = 0
)
