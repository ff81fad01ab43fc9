/*
 * A no-argument callback that plays one episode, building a TvEmbyWork from the account origin,
 * the episode and `work.item`, starting at position 0.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.TvEmbyWork
import de.brasatra.hdsky.data.TvExternalAccount
import de.brasatra.hdsky.model.EmbyMediaItem

internal class TvExternalEpisodePlay(
    private val play: (TvEmbyWork, Long) -> Unit,
    private val account: TvExternalAccount,
    private val episode: EmbyMediaItem,
    private val work: TvEmbyWork,
) : () -> Unit {
    override fun invoke() {
        play(TvEmbyWork(account.origin, episode, work.item), 0L)
    }
}
