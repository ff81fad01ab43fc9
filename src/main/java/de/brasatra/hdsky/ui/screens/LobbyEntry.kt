/*
 * Lists the lobby's game entries, each with a fixed storage key, a display title and the game kind
 * it opens.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.GameKind

enum class LobbyEntry(val storageKey: String) {
    ZHAJINHUA("zhajinhua"),
    SHOWHAND("showhand"),
    TENHALF("tenhalf"),
    LUCKY("lucky"),
    HORSE("horse"),
    DICE("dice");

    val title: String
        get() = when (this) {
            ZHAJINHUA -> "炸金花"
            SHOWHAND -> "梭哈"
            TENHALF -> "十点半"
            LUCKY -> "幸运轮盘"
            HORSE -> "养马赛马"
            DICE -> "掷骰子"
        }

    /**
     * DICE has no GameKind, so callers get null for it.
     */
    val gameKind: GameKind?
        get() = when (this) {
            ZHAJINHUA -> GameKind.ZHAJINHUA
            SHOWHAND -> GameKind.SHOWHAND
            TENHALF -> GameKind.TENHALF
            LUCKY -> GameKind.LUCKY
            HORSE -> GameKind.HORSE
            DICE -> null
        }

    companion object {
        /**
         * Unknown or stale keys return null; because every key is distinct, at most one entry can
         * match.
         */
        fun fromStorageKey(value: String): LobbyEntry? = entries.firstOrNull { it.storageKey == value }
    }
}
