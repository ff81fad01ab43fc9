/*
 * Immutable state for a game chat screen; the defaults describe an idle chat with no room, draft,
 * reply target or error.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.GameChatRoom

data class GameChatUiState(
    val room: GameChatRoom? = null,
    val chat: ChatSnapshot = ChatSnapshot(),
    val draft: String = "",
    val replyTarget: ChatMessage? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
