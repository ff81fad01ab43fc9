/*
 * Adapts the dice bet panel to the lazy-list item lambda type, so a list item can draw
 * DiceBetPanel from a UI state and callbacks captured at construction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState

private class DiceContentBetPanelItem(
    private val state: DiceForumUiState,
    private val onToggleBet: (DiceBetKind) -> Unit,
    private val onAmountChange: (DiceBetKind, String) -> Unit,
    private val onSubmitBets: () -> Unit,
    private val onAutoRoundsChange: (String) -> Unit,
    private val onToggleAutoPause: (DiceBetKind) -> Unit,
    private val onStartAutoBet: () -> Unit,
    private val onPauseAutoBet: () -> Unit,
    private val onStopAutoBet: () -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Each callback goes through unchanged and the state is a fixed val, so new state needs a
        // new item object.
        DiceBetPanel(
            state = state,
            onToggleBet = onToggleBet,
            onAmountChange = onAmountChange,
            onSubmitBets = onSubmitBets,
            onAutoRoundsChange = onAutoRoundsChange,
            onToggleAutoPause = onToggleAutoPause,
            onStartAutoBet = onStartAutoBet,
            onPauseAutoBet = onPauseAutoBet,
            onStopAutoBet = onStopAutoBet
        )
    }
}
