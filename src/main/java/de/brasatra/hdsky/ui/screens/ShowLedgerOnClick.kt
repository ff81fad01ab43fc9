/*
 * Click handler that only ever sets the shared ledger flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLedgerOnClick(
    private val showLedger: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLedger.value = true
    }
}
