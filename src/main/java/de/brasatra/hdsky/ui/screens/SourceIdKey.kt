/*
 * Reduces a ledger source to its id for use as its identifying key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.WalletLedgerSource

internal object SourceIdKey : (WalletLedgerSource) -> Any {
    override fun invoke(item: WalletLedgerSource): Any = item.id
}
