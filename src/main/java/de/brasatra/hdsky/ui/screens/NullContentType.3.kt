package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.WalletLedgerSource

// All items share the same (null) content type.
internal object NullContentType : (WalletLedgerSource) -> Nothing? {
    /**
     * One shared type lets Compose reuse any row's composition for another.
     */
    override fun invoke(item: WalletLedgerSource): Nothing? = null
}
