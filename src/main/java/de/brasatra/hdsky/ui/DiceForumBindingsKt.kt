/*
 * Builds the dice screen's bindings. Most callbacks are method references straight into the dice
 * view model, while opening resources acts on three collaborators in a fixed order. The state is
 * passed through untouched, and the function keeps nothing of its own.
 */
@file:JvmName("DiceForumBindingsKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.DiceForumUiState

/**
 * Each call returns a fresh bindings instance whose references are bound to the given
 * diceViewModel object, so the callbacks stay tied to that exact instance.
 */
fun createDiceForumBindings(
    state: DiceForumUiState,
    diceViewModel: DiceForumViewModel,
    siteResourcesViewModel: SiteResourcesViewModel,
    portalViewModel: PortalViewModel,
    onGameFocusedChange: (Boolean) -> Unit,
): DiceForumBindings = DiceForumBindings(
    state = state,
    onScreenActive = diceViewModel::setScreenActive,
    onRefresh = diceViewModel::refresh,
    // Opens the site login on the resources tab and leaves the game view.
    onOpenResources = {
        siteResourcesViewModel.openLogin()
        portalViewModel.selectTab(AppTab.RESOURCES)
        onGameFocusedChange(false)
    },
    onToggleBet = diceViewModel::toggleBet,
    onAmountChange = diceViewModel::setAmount,
    onSubmitBets = diceViewModel::submitBets,
    onAutoRoundsChange = diceViewModel::setAutoRounds,
    onToggleAutoPause = diceViewModel::toggleAutoPause,
    onStartAutoBet = diceViewModel::startAutoBet,
    onPauseAutoBet = diceViewModel::pauseAutoBet,
    onStopAutoBet = diceViewModel::stopAutoBet,
    onConsumeMessage = diceViewModel::consumeMessage,
    onConsumeError = diceViewModel::consumeError,
)
