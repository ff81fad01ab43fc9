/*
 * Wraps an episode callback so choosing an episode first sets the shared menu state to null, then
 * passes the episode on unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyMediaItem

internal class EpisodeSelectionHandler(
    private val onSelectEpisode: (EmbyMediaItem) -> Unit,
    private val menu: MutableState<PlayerMenu?>,
) : (EmbyMediaItem) -> Unit {
    override fun invoke(episode: EmbyMediaItem) {
        menu.value = null
        onSelectEpisode(episode)
    }
}
