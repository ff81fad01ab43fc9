/*
 * Snapshot of an automatic dice-bet run: status string, round progress, configured bets and pause
 * kinds, last result and timestamps; the derived flags read only status.
 */
package de.brasatra.hdsky.model

data class DiceAutoBetState(
    val status: String = "IDLE",
    val runId: String = "",
    val totalRounds: Int = 0,
    val completedRounds: Int = 0,
    val pauseKinds: Set<DiceBetKind> = emptySet(),
    val bets: List<DiceBetLine> = emptyList(),
    val currentTopicId: Long = 0L,
    val lastResult: DiceBetKind? = null,
    val message: String = "",
    val startedAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
) {
    val running: Boolean get() = status == "RUNNING"
    val paused: Boolean get() = status == "PAUSED"
    val hasTask: Boolean get() = status != "IDLE"
    /**
     * ERROR also locks the configuration, even though running and paused are both false then.
     */
    val configLocked: Boolean get() = status in setOf("RUNNING", "PAUSED", "ERROR")
}
