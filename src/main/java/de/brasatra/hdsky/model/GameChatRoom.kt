/*
 * Names a game chat room; key joins the lowercased kind name with roundId, or with hub when
 * roundId is 0 or negative.
 */
package de.brasatra.hdsky.model

data class GameChatRoom(
    val gameKind: GameKind,
    val roundId: Long = 0,
) {
    val key: String
        get() = "${gameKind.name.lowercase()}:${roundId.takeIf { it > 0 }?.toString() ?: "hub"}"
}
