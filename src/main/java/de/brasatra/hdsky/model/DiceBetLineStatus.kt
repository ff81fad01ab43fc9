/*
 * Outcome of a single bet line, stored as the status of DiceBetResult.
 */
package de.brasatra.hdsky.model

enum class DiceBetLineStatus {
    PENDING,
    SUCCESS,
    SKIPPED,
    FAILED,
}
