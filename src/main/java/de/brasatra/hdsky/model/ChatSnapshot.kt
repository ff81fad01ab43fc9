/*
 * Holds a list of ChatMessage plus paging state: lastMessageId, hasMore and a millisecond refresh
 * timestamp.
 */
package de.brasatra.hdsky.model

data class ChatSnapshot(
    val messages: List<ChatMessage> = emptyList(),
    val selfNickname: String = "社区用户",
    val lastMessageId: Long = 0,
    val hasMore: Boolean = false,
    val refreshedAtMs: Long = 0L
)
