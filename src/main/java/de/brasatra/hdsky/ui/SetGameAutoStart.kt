package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.GameKind

internal class SetGameAutoStart(
    private val viewModel: PortalViewModel,
) : (GameKind, Boolean, Long, Int, (Boolean) -> Unit) -> Unit {
    /**
     * Passes every argument through unchanged and in order. Nothing here range-checks dailyLimit
     * or autoMinutes.
     */
    override fun invoke(
        kind: GameKind,
        enabled: Boolean,
        dailyLimit: Long,
        autoMinutes: Int,
        onComplete: (Boolean) -> Unit,
    ) {
        viewModel.setGameAutoStart(kind, enabled, dailyLimit, autoMinutes, onComplete)
    }
}
