/*
 * Summarizes bets placed as a batch on one topic: each line's result, success and skip counts, and
 * a stopped flag.
 */
package de.brasatra.hdsky.model

data class DiceBatchBetResponse(
    val topicId: Long,
    val topicTitle: String,
    val lines: List<DiceBetResult>,
    val successCount: Int,
    val skippedCount: Int,
    val stopped: Boolean,
    val message: String,
)
