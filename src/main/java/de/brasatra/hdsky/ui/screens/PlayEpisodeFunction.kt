/*
 * Function object that asks the view model to play whichever episode it receives.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.EmbyViewModel

internal class PlayEpisodeFunction(
    private val viewModel: EmbyViewModel,
) : (EmbyMediaItem) -> Unit {
    override fun invoke(episode: EmbyMediaItem) {
        viewModel.playEpisode(episode)
    }
}
