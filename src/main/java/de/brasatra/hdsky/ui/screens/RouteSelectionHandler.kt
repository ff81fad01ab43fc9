/*
 * Handles the user picking a route from the routes panel while something may be playing. If the
 * chosen route is already active and its URL equals the current server URL input, the handler only
 * closes the panel. Otherwise it reads the current position and play state from the live session.
 * If playback is running, it toggles playback through PlaybackCommandBus. It then closes the panel
 * and asks the view model to switch routes at that position. It toggles again when the switch
 * reports not playing for a session that had been playing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.PlaybackCommand
import de.brasatra.hdsky.PlaybackCommandBus
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel

internal class RouteSelectionHandler(
    private val state: EmbyUiState,
    private val viewModel: EmbyViewModel,
    private val routesOpen: MutableState<Boolean>,
    private val liveSession: MutableState<PlaybackSessionState?>,
    private val switchPositionMs: MutableState<Long>,
) : (String) -> Unit {
    override fun invoke(routeId: String) {
                                    // An active route only counts as unchanged if its stored URL
                                    // also matches the input. An edited URL on the same id still
                                    // triggers a full switch.
                                    if (routeId == state.activeRouteId) {
                                        val targetRoute = state.routes.firstOrNull { it.id == routeId }
                                        if (targetRoute?.url == state.serverUrlInput) {
                                            EmbyPlaybackHostHelper.writeRoutesOpen(routesOpen, false)
                                            return
                                        }
                                    }
                                    val session = EmbyPlaybackHostHelper.readLiveSession(liveSession)
                                    val wasPlaying = session?.isPlaying == true
                                    // Uses the live position when a session exists, otherwise the
                                    // last saved switch position. For example, with no session and
                                    // a saved value of 90000, the switch resumes at 90000.
                                    val position = EmbyPlaybackHostHelper.readLiveSession(liveSession)?.positionMs
                                        ?: EmbyPlaybackHostHelper.readSwitchPositionMs(switchPositionMs)
                                    if (wasPlaying) {
                                        // Sent before the switch, and only while playing, so a
                                        // paused session receives no toggle here.
                                        PlaybackCommandBus.dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
                                    }
                                    EmbyPlaybackHostHelper.writeRoutesOpen(routesOpen, false)
                                    viewModel.switchPlayingRoute(routeId, position, wasPlaying) { isPlaying ->
                                        if (!isPlaying && wasPlaying) {
                                            PlaybackCommandBus.dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
                                        }
                                    }
    }
}
