/*
 * Holds the dice screen's current state together with the callbacks for each user action, so one
 * value carries both the data to show and the handlers to call.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceForumUiState

data class DiceForumBindings(
    val state: DiceForumUiState,
    val onScreenActive: (Boolean) -> Unit,
    val onRefresh: () -> Unit,
    val onOpenResources: () -> Unit,
    val onToggleBet: (DiceBetKind) -> Unit,
    val onAmountChange: (DiceBetKind, String) -> Unit,
    val onSubmitBets: () -> Unit,
    val onAutoRoundsChange: (String) -> Unit,
    val onToggleAutoPause: (DiceBetKind) -> Unit,
    val onStartAutoBet: () -> Unit,
    val onPauseAutoBet: () -> Unit,
    val onStopAutoBet: () -> Unit,
    val onConsumeMessage: () -> Unit,
    val onConsumeError: () -> Unit,
)
