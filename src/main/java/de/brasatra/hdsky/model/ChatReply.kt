/*
 * Holds one reply's id, author nickname, avatar and text; isSelf defaults to null rather than
 * false.
 */
package de.brasatra.hdsky.model

data class ChatReply(
    val id: Long = 0,
    val isSelf: Boolean? = null,
    val nickname: String = "社区用户",
    val avatarUrl: String = "",
    val text: String = ""
)
