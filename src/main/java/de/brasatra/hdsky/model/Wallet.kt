/*
 * Holds a balance, a nullable magic value and recent ledger and exchange lists, defaulting to
 * zero, null and empty.
 */
package de.brasatra.hdsky.model

data class Wallet(
    val balance: Long = 0,
    val magic: Long? = null,
    val recent: List<LedgerItem> = emptyList(),
    val exchanges: List<ExchangeItem> = emptyList()
)
