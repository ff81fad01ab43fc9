/*
 * Forwards the collapsed flag, whether true or false, to PortalViewModel.setChatCollapsed.
 */
package de.brasatra.hdsky.ui

internal class SetChatCollapsed(
    private val viewModel: PortalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(collapsed: Boolean) {
        viewModel.setChatCollapsed(collapsed)
    }
}
