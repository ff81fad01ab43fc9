/*
 * Forwards each playback event unchanged to the view model as a plain one-argument function.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.ui.EmbyViewModel

internal class HandlePlaybackEventFunction(
    private val viewModel: EmbyViewModel,
) : (EmbyPlaybackEvent) -> Unit {
    override fun invoke(event: EmbyPlaybackEvent) {
        viewModel.handlePlaybackEvent(event)
    }
}
