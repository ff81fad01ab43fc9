/*
 * Forwards the open flag, true or false, to PortalViewModel.setChatOpen on every call.
 */
package de.brasatra.hdsky.ui

internal class SetChatOpen(
    private val viewModel: PortalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        viewModel.setChatOpen(open)
    }
}
