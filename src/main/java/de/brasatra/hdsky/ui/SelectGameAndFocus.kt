/*
 * Game selection handler that first calls selectGame on the view model and only afterwards reports
 * the game as focused through onGameFocusedChange(true).
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

private class SelectGameAndFocus(
    private val viewModel: PortalViewModel,
    private val onGameFocusedChange: (Boolean) -> Unit,
) : (GameKind) -> Unit {
    override fun invoke(kind: GameKind) {
        viewModel.selectGame(kind)
        onGameFocusedChange(true)
    }
}
