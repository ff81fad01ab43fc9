/*
 * Fixed no-argument callback that selects AppTab.WALLET on the view model each time it is invoked.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

private class SelectWalletTab(
    private val viewModel: PortalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectTab(AppTab.WALLET)
    }
}
