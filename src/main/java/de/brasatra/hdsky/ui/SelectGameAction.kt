/*
 * A callback that passes the chosen GameKind to selectGame on the portal view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SelectGameAction(private val viewModel: PortalViewModel) : (GameKind) -> Unit {
    override fun invoke(kind: GameKind) {
        viewModel.selectGame(kind)
    }
}
