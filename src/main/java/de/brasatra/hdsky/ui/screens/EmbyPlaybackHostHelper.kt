package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.PlaybackSessionState

/** Reads and writes the state holders that the playback host remembers for its handlers. */
internal object EmbyPlaybackHostHelper {
    fun readSwitchPositionMs(state: MutableState<Long>): Long = state.value

    fun readLiveSession(state: MutableState<PlaybackSessionState?>): PlaybackSessionState? = state.value

    fun writeRoutesOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}

/** The disc image's failure, which makes the host show the disc choice. */
internal fun updateIsoFailure(state: MutableState<String?>, message: String) {
    state.value = message
}

/** The player's latest session (null once it ended), read by the route and version switches. */
internal fun updateLiveSession(state: MutableState<PlaybackSessionState?>, session: PlaybackSessionState?) {
    state.value = session
}

/** The player's latest position: a route or version switch starts there. */
internal fun updateSwitchPosition(state: MutableState<Long>, positionMs: Long) {
    state.value = positionMs
}
