/*
 * Adapts a kind-and-amount callback into a one-argument text handler by fixing the bet kind.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.DiceBetKind

private class AmountChange(
    private val onAmountChange: (DiceBetKind, String) -> Unit,
    private val kind: DiceBetKind,
) : (String) -> Unit {
    override fun invoke(amount: String) {
        onAmountChange(kind, amount)
    }
}
