package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.WalletLedgerSource

internal class ItemKeyAt(
    private val key: (WalletLedgerSource) -> Any,
    private val items: List<WalletLedgerSource>,
) : (Int) -> Any {
    /**
     * index must lie within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
