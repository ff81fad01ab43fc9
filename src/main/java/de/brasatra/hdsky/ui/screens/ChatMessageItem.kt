/*
 * Renders the message at the given list index as a ChatMessageBubble, passing the same compact
 * flag and reply callback to every row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.ChatMessage

internal class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val compact: Boolean,
    private val onReply: (ChatMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        ChatMessageBubble(message, compact, onReply)
    }
}
