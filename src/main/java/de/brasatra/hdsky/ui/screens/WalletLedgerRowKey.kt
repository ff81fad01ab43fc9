/*
 * Gives each ledger row its id as the key.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.WalletLedgerRow

internal object WalletLedgerRowKey : (WalletLedgerRow) -> Any {
    override fun invoke(row: WalletLedgerRow): Any = row.id
}
