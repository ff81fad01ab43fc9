/*
 * Loads one game snapshot. LUCKY uses its own endpoint and ignores roundId, while every other kind
 * fetches game data for the given round.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class LoadGameOnceLambda(
    private val model: PortalViewModel,
    private val kind: GameKind,
    private val roundId: Long,
) : suspend () -> Any {
    override suspend fun invoke(): Any = if (kind == GameKind.LUCKY) {
        model.api.lucky()
    } else {
        model.api.game(kind, roundId)
    }
}
