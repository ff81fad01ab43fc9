/*
 * One chat message, with defaults on every field; replyTo is null when no message is quoted, and
 * roomType defaults to lobby.
 */
package de.brasatra.hdsky.model

data class ChatMessage(
    val id: Long = 0,
    val nickname: String = "社区用户",
    val avatarUrl: String = "",
    val text: String = "",
    val createdAtMs: Long = 0,
    val isSelf: Boolean = false,
    val isAssistant: Boolean = false,
    val source: String = "app",
    val replyTo: ChatReply? = null,
    val roomType: String = "lobby",
    val gameKind: String = "",
    val roundId: Long = 0,
)
