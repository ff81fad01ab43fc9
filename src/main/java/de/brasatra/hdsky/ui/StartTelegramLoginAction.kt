/*
 * When invoked, starts Telegram polling in the view model for the challenge given at construction.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.TelegramChallenge
import kotlinx.coroutines.CoroutineScope

internal class StartTelegramLoginAction(
    private val model: PortalViewModel,
    private val challenge: TelegramChallenge,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call is suspended on directly, so invoke returns only after pollTelegram does.
        model.pollTelegram(challenge)
    }
}
