/*
 * Holds one immutable snapshot of the dice forum screen; every field has a default, so the
 * no-argument constructor gives the empty starting state.
 */
package de.brasatra.hdsky.model

/**
 * By default betEnabled and betAmounts hold one entry per DiceBetKind value, switched off with
 * empty amount text, so a lookup by any kind finds a key.
 */
data class DiceForumUiState(
    val hasCookie: Boolean = false,
    val cookieStatus: String = "UNKNOWN",
    val sessionExpired: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val records: List<DiceRoundRecord> = emptyList(),
    val statistics: DiceStatistics = DiceStatistics(),
    val currentRound: DiceCurrentRound? = null,
    val betEnabled: Map<DiceBetKind, Boolean> = DiceBetKind.values().associateWith { false },
    val betAmounts: Map<DiceBetKind, String> = DiceBetKind.values().associateWith { "" },
    val betting: Boolean = false,
    val betResults: List<DiceBetResult> = emptyList(),
    val autoBet: DiceAutoBetState = DiceAutoBetState(),
    val autoRounds: Int = 0,
    /** 暂停自动下注的开奖类型集合。 */
    val autoPauseKinds: Set<DiceBetKind> = emptySet(),
    /** 魔力系数，null 表示未知。 */
    val siteMagic: Double? = null,
    val message: String? = null,
    val error: String? = null,
)
