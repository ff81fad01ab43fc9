/*
 * Forwards a game kind and a round number to PortalViewModel.selectRound, with no range check on
 * the round.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SelectRound(
    private val viewModel: PortalViewModel,
) : (GameKind, Long) -> Unit {
    override fun invoke(kind: GameKind, round: Long) {
        viewModel.selectRound(kind, round)
    }
}
