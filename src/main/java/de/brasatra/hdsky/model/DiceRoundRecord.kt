/*
 * Records one dice round: its topic id, result kind, dice text, time text and any own bets.
 */
package de.brasatra.hdsky.model

data class DiceRoundRecord(
    val topicId: Long,
    val title: String,
    val result: DiceBetKind,
    val dice: String,
    val at: String,
    val myBets: List<DiceMyBet> = emptyList(),
    /** 净收益，null 表示未统计。 */
    val profitLoss: Long? = null,
)
