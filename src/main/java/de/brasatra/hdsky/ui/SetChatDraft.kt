/*
 * Passes each draft string, including an empty one, untrimmed to PortalViewModel.setChatDraft.
 */
package de.brasatra.hdsky.ui

internal class SetChatDraft(
    private val viewModel: PortalViewModel,
) : (String) -> Unit {
    override fun invoke(draft: String) {
        viewModel.setChatDraft(draft)
    }
}
