/*
 * Turns a list position into that source's content type; the function's Nothing? return type lets
 * it yield only null.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.WalletLedgerSource

internal class ContentTypeAt(
    private val contentType: (WalletLedgerSource) -> Nothing?,
    private val items: List<WalletLedgerSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}
