/*
 * Bundles one snapshot per mini game, three as GameSnapshot and one as HorseSnapshot, each
 * nullable.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot

data class MiniAppSnapshots(
    val zhajinhua: GameSnapshot?,
    val showhand: GameSnapshot?,
    val tenhalf: GameSnapshot?,
    val horse: HorseSnapshot?,
)
