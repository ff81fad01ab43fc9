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
