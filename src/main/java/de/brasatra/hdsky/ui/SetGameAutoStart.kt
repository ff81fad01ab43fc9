package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SetGameAutoStart(
    private val viewModel: PortalViewModel,
) : (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit {
    /**
     * Passes every argument through unchanged and in order. Nothing here range-checks amount
     * or rounds.
     */
    override fun invoke(
        kind: GameKind,
        enabled: Boolean,
        amount: Long,
        rounds: Int,
        onComplete: (Boolean) -> Unit,
    ) {
        viewModel.setGameAutoStart(kind, enabled, amount, rounds, onComplete)
    }
}
