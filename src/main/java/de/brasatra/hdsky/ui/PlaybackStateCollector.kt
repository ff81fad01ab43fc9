/*
 * Passes each music playback state from a flow to the actions' onPlaybackState, in emission order.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.media.EmbyMusicPlaybackState
import kotlinx.coroutines.flow.FlowCollector

private class PlaybackStateCollector(
    private val actions: EmbyMusicPlaybackActions,
) : FlowCollector<EmbyMusicPlaybackState> {
    /**
     * Forwards every emitted state to the actions unchanged.
     */
    override suspend fun emit(value: EmbyMusicPlaybackState) {
        actions.onPlaybackState(value)
    }
}
