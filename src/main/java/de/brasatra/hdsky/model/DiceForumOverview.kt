/*
 * Bundles cookie state, round records, statistics and the optional current round; siteMagic is
 * nullable and autoBet falls back to a default DiceAutoBetState.
 */
package de.brasatra.hdsky.model

data class DiceForumOverview(
    val cookieConfigured: Boolean,
    val cookieStatus: String,
    val records: List<DiceRoundRecord>,
    val statistics: DiceStatistics,
    val currentRound: DiceCurrentRound?,
    val siteMagic: Double? = null,
    val autoBet: DiceAutoBetState = DiceAutoBetState(),
)
