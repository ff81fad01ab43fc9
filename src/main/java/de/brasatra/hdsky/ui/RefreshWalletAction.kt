/*
 * A no-argument callable that asks the view model to refresh the wallet.
 */
package de.brasatra.hdsky.ui

class RefreshWalletAction(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshWallet()
    }
}
