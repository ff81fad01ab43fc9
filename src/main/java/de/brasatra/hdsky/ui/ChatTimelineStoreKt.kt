/*
 * Maps a chat message to its game room, returning null for non-game messages or when the
 * uppercased gameKind names no GameKind constant.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind

fun gameChatRoomForMessage(message: ChatMessage): GameChatRoom? {
    if (message.roomType != "game") return null
    val kind = runCatching { GameKind.valueOf(message.gameKind.uppercase()) }.getOrNull() ?: return null
    return GameChatRoom(kind, message.roundId)
}
