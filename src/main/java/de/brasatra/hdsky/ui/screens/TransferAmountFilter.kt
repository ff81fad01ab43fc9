/*
 * Strips every non-digit from the typed amount before writing it to transferAmount, turning
 * "1,000" into "1000".
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:lambda-param-in-new-line")
internal class TransferAmountFilter (
    private val transferAmount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(amount: String) {
        transferAmount.value = amount.filter { it.isDigit() }
    }
}
