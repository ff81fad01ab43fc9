/*
 * Each call refreshes the wallet, then the game, then the chat on the portal view model.
 */
package de.brasatra.hdsky.ui

internal class RefreshAllAction(private val viewModel: PortalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshWallet()
        viewModel.refreshGame()
        viewModel.refreshChat()
    }
}
