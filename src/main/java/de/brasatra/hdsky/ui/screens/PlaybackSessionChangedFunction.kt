/*
 * Mirrors each session change into the local liveSession state, then passes it to the outer
 * callback.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.PlaybackSessionState

internal class PlaybackSessionChangedFunction(
    private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    private val liveSession: MutableState<PlaybackSessionState?>,
) : (PlaybackSessionState?) -> Unit {
    override fun invoke(state: PlaybackSessionState?) {
        // Updated first, so the callback runs with liveSession already holding the new state, null
        // included.
        updateLiveSession(liveSession, state)
        onPlaybackSessionChanged(state)
    }
}
