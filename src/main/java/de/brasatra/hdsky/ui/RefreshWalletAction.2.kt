package de.brasatra.hdsky.ui

/**
 * Exposes model.refreshWallet as a no-argument function value for callers expecting () -> Unit.
 */
internal class RefreshWalletAction(private val model: PortalViewModel) : () -> Unit {
    override fun invoke() {
        model.refreshWallet()
    }
}
