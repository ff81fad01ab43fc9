/*
 * Passes an emote string and a round number, unchanged and in order, to
 * PortalViewModel.sendGameEmote.
 */
package de.brasatra.hdsky.ui

internal class SendGameEmote(
    private val viewModel: PortalViewModel,
) : (String, Long) -> Unit {
    override fun invoke(emote: String, round: Long) {
        viewModel.sendGameEmote(emote, round)
    }
}
