/*
 * Renders at most eight wallet exchanges as ledger rows, choosing each label from the exchange
 * direction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.Composable

import de.brasatra.hdsky.model.PortalUiState

internal class WalletExchangeContent(
    private val state: PortalUiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the exact string "yin" gets the first label and any other direction gets the
        // reverse; time and status are joined with a dot.
        state.wallet.exchanges.take(8).forEach { item ->
            LedgerRow(
                label = if (item.direction == "yin") "魔力 → 银元" else "银元 → 魔力",
                time = "${item.time} · ${item.status}",
                amount = item.amount,
            )
        }
    }
}
