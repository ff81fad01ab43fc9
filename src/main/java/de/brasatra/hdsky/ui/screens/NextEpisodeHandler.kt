/*
 * Starts the next episode on request: it cancels any countdown, closes the open menu, then passes
 * the item to the selection callback. With no next item, it does nothing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyMediaItem

internal class NextEpisodeHandler(
    private val nextItem: EmbyMediaItem?,
    private val onSelectEpisode: (EmbyMediaItem) -> Unit,
    private val nextCancelled: MutableState<Boolean>,
    private val nextCountdown: MutableState<Int?>,
    private val menu: MutableState<PlayerMenu?>,
) : () -> Unit {
    override fun invoke() {
        nextItem?.let { next ->
            nextCancelled.value = true
            nextCountdown.value = null
            menu.value = null
            onSelectEpisode(next)
        }
    }
}
