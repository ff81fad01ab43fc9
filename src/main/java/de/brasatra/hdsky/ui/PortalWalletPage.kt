/*
 * Connects the wallet screen to the portal view model by passing the current state and forwarding
 * refresh, exchange, transfer preview and ledger loading to it.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.WalletScreen

@Composable
fun PortalWalletPage(state: PortalUiState, viewModel: PortalViewModel) {
    WalletScreen(
        state = state,
        onRefresh = RefreshWalletAction(viewModel),
        onExchange = viewModel::submitExchange,
        onTransferPreview = viewModel::previewTransfer,
        loadLedger = viewModel::loadWalletLedger
    )
}
