/*
 * Joins the player race with amount 0 while one is active, and otherwise starts one with the typed
 * amount.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.HorseSnapshot

internal class HorseRaceStartAction(
    private val horse: HorseSnapshot,
    private val onRaceAction: (String, Long) -> Unit,
    private val raceAmount: String
) : () -> Unit {
        override fun invoke() {
        // Text that does not parse, such as "", falls back to 100, and "0" or a negative number is
        // raised to 1.
        if (horse.playerRace.active) onRaceAction("join", 0L) else onRaceAction("start", raceAmount.toLongOrNull()?.coerceAtLeast(1L) ?: 100L)
    }
}
