/*
 * Function object that passes the chosen GameKind on to the model's selectMiniGame.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SelectMiniGameReference(private val model: PortalViewModel) : (GameKind) -> Unit {
    override fun invoke(kind: GameKind) = model.selectMiniGame(kind)
}
