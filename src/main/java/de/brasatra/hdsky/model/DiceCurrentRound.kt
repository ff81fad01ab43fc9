/*
 * Snapshot of one topic's round; result stays null and myBets stays empty unless the caller sets
 * them.
 */
package de.brasatra.hdsky.model

data class DiceCurrentRound(
    val topicId: Long,
    val title: String,
    val canBet: Boolean,
    val result: DiceBetKind? = null,
    val myBets: List<DiceMyBet> = emptyList(),
)
