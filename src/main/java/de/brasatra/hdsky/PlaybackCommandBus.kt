/*
 * Process-wide hot stream of playback commands: broadcast action strings and direct calls both
 * become PlaybackCommandEvent values on one shared flow that collectors observe.
 */
package de.brasatra.hdsky

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PlaybackCommandBus {
    /**
     * With no replay and one extra slot, tryEmit never suspends, so an event is lost if no
     * collector is active, or dropped while that slot is still full.
     */
    private val _commands = MutableSharedFlow<PlaybackCommandEvent>(extraBufferCapacity = 1)
    val commands: SharedFlow<PlaybackCommandEvent> = _commands.asSharedFlow()

    fun dispatch(action: String?) {
        val command = when (action) {
            ACTION_PIP_TOGGLE_PLAYBACK, ACTION_PLAYBACK_TOGGLE -> PlaybackCommand.TOGGLE_PLAYBACK
            ACTION_PLAYBACK_SEEK_BACK -> PlaybackCommand.SEEK_BACK
            ACTION_PLAYBACK_SEEK_FORWARD -> PlaybackCommand.SEEK_FORWARD
            ACTION_PLAYBACK_PREVIOUS -> PlaybackCommand.PREVIOUS
            ACTION_PLAYBACK_NEXT -> PlaybackCommand.NEXT
            else -> return
        }
        _commands.tryEmit(PlaybackCommandEvent(command))
    }

    fun dispatch(command: PlaybackCommand, positionMs: Long = 0L) {
        _commands.tryEmit(PlaybackCommandEvent(command, positionMs))
    }
}
