/*
 * Returns each chat message's id, for use as a list item key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.ChatMessage

internal object ChatMessageIdKey : (ChatMessage) -> Any? {
    override fun invoke(message: ChatMessage): Any? = message.id
}
