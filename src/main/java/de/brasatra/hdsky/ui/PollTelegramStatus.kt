/*
 * Asks the view model's API for a Telegram status on each invocation, keyed by the stored
 * challenge's challenge field, so repeated calls re-query the same challenge.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.TelegramChallenge
import de.brasatra.hdsky.model.TelegramStatus

internal class PollTelegramStatus(
    private val model: PortalViewModel,
    private val challenge: TelegramChallenge,
) : suspend () -> TelegramStatus {
    override suspend fun invoke(): TelegramStatus = model.api.telegramStatus(challenge.challenge)
}
