/*
 * Holds one player's state at a game table as an immutable value, so a changed state comes from
 * the generated copy function.
 */
package de.brasatra.hdsky.model

/**
 * Only name is required. Every other field defaults to empty, zero or false, except alive and
 * handHidden, which default to true.
 */
data class GamePlayer(
    val name: String,
    val accountId: Long = 0L,
    val avatarUrl: String = "",
    val source: String = "",
    val bet: Long = 0L,
    val total: String = "",
    val status: String = "",
    val isSelf: Boolean = false,
    val isCurrent: Boolean = false,
    val seen: Boolean = false,
    val alive: Boolean = true,
    val order: Int = 0,
    val cards: List<GameCard> = emptyList(),
    val cardCount: Int = 0,
    val handHidden: Boolean = true,
    val bust: Boolean = false,
    val folded: Boolean = false,
    val stopped: Boolean = false,
    val contribution: Long = 0L,
    val streetBet: Long = 0L,
    val holeCardViewed: Boolean = false,
    val showhandConfirmed: Boolean = false,
    val showhandInitiator: Boolean = false
)
