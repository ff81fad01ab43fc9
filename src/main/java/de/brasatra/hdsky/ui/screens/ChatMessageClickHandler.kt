/*
 * A chat-message callback that ignores its message and does nothing.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.ChatMessage

private object ChatMessageClickHandler : (ChatMessage) -> Unit {
	override fun invoke(message: ChatMessage) = Unit
}
