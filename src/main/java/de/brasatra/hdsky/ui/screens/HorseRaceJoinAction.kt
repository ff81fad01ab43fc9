/*
 * Toggles official race membership: it reports "official_leave" when the horse has already joined,
 * otherwise "official_join", with amount 0 in both cases.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.HorseSnapshot

internal class HorseRaceJoinAction(
        private val onRaceAction: (String, Long) -> Unit,
        private val horse: HorseSnapshot
    ) : () -> Unit { override fun invoke() = onRaceAction(if (horse.officialRace.joined) "official_leave" else "official_join", 0L) }
