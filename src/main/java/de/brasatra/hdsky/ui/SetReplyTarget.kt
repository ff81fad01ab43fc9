/*
 * Forwards the chosen ChatMessage to GameChatController.setReplyTarget; clearReplyTarget is
 * wrapped separately by ClearReplyTarget.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage

internal class SetReplyTarget(
    private val controller: GameChatController,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        controller.setReplyTarget(message)
    }
}
