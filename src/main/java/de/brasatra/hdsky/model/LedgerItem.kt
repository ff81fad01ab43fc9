/*
 * Immutable record of one ledger entry, with its amount held as a Long.
 */
package de.brasatra.hdsky.model

data class LedgerItem(
    val label: String,
    val amount: Long,
    val time: String,
)
