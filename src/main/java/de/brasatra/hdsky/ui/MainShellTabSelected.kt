/*
 * Tab selection handler that runs three steps in a fixed order: it clears game focus through the
 * callback, consumes any pending notification route on the view model, and then selects the
 * requested tab.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.AppTab

internal class MainShellTabSelected(
    private val onGameFocusedChange: (Boolean) -> Unit,
    private val viewModel: PortalViewModel,
) : (AppTab) -> Unit {
    override fun invoke(tab: AppTab) {
        onGameFocusedChange(false)
        viewModel.consumeNotificationRoute()
        viewModel.selectTab(tab)
    }
}
